/*
 * Holds byte arrays by long key in a LinkedCache and keeps their summed length in size; while size
 * exceeds maxSize, eldest entries are evicted and subtracted. With maxSize 0, the default, every
 * call does nothing.
 */
package app.cache;

import app.graphics.LinkedCache;

public class ByteArrayCache {
	private int maxSize;
	private int size;
	private LinkedCache<byte[]> lru = new LinkedCache<byte[]>() {
		@Override
		protected boolean shouldEvict(long key, byte[] value) {
			if (ByteArrayCache.this.size > maxSize) {
				ByteArrayCache.this.size -= value.length;
				return true;
			}
			return false;
		}
	};

	public synchronized void put(long key, byte[] value) {
		if (maxSize == 0) {
			return;
		}
		// the array a key already holds no longer counts
		remove(key);
		size += value.length;
		lru.put(key, value);
	}

	public synchronized byte[] get(long key) {
		if (maxSize == 0) {
			return null;
		}
		return lru.get(key);
	}

	public synchronized void remove(long key) {
		if (maxSize == 0) {
			return;
		}
		byte[] value = lru.get(key);
		if (value == null) {
			return;
		}
		size -= value.length;
		lru.remove(key);
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		// Lets a lowered limit take effect without waiting for the next put.
		lru.evictEldest();
	}
}
