package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.graphics.LinkedCache;

/**
 * Sizes are byte-array lengths, and eviction is least recently used.
 */
public class ByteArrayCacheTest {
	@Test
	public void evictsEldestBySizeAndLoweredLimitTakesEffect() {
		ByteArrayCache cache = new ByteArrayCache();
		cache.put(1, new byte[10]);
		assertNull("a zero max size disables the cache", cache.get(1));

		cache.setMaxSize(25);
		byte[] a = new byte[10];
		cache.put(1, a);
		cache.put(2, new byte[10]);
		assertArrayEquals(a, cache.get(1)); // touch 1: 2 is now the eldest
		// 3 × 10 = 30 bytes exceeds 25, so the eldest, key 2, goes.
		cache.put(3, new byte[10]);
		assertNull(cache.get(2));
		assertNotNull(cache.get(1));
		assertNotNull(cache.get(3));

		// The last reads left 3 the newest. At 15, only one 10-byte array fits, so 1 goes.
		cache.setMaxSize(15);
		assertNull(cache.get(1));
		assertNotNull(cache.get(3));
	}

	@Test
	public void aKeyPutAgainIsListedAndCountedOnce() {
		// the LRU keeps one entry a key, so evicting the eldest leaves the new value
		LinkedCache<String> lru = new LinkedCache<String>() {
			@Override
			protected boolean shouldEvict(long key, String value) {
				return size > 2;
			}
		};
		lru.put(1, "a");
		lru.put(1, "b");
		lru.put(2, "c");
		assertEquals("b", lru.get(1));

		// the replaced array no longer counts toward the limit
		ByteArrayCache cache = new ByteArrayCache();
		cache.setMaxSize(25);
		byte[] b = new byte[10];
		cache.put(1, new byte[10]);
		cache.put(1, b);
		// Key 1 counts 10 bytes, not 20, so 2 still fits: 20 ≤ 25.
		cache.put(2, new byte[10]);
		assertSame(b, cache.get(1));
	}
}
