package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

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
		cache.put(3, new byte[10]);
		assertNull(cache.get(2));
		assertNotNull(cache.get(1));
		assertNotNull(cache.get(3));

		cache.setMaxSize(15);
		assertNull(cache.get(1));
		assertNotNull(cache.get(3));
	}
}
