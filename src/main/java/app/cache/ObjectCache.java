/*
 * Keeps Tile objects by long key in a LinkedCache capped by entry count rather than bytes: count
 * rises only for a new key, and each eviction lowers it by one. A limit of 0 disables put, get and
 * peek, and putCount tallies puts for takePutCount.
 */
package app.cache;

import app.graphics.LinkedCache;
import app.tile.Tile;

import javax.microedition.khronos.opengles.GL10;

public class ObjectCache {
	private int limit;
	private int count;
	private int putCount;
	private LinkedCache<Tile> recent = new LinkedCache<Tile>() {
		@Override
		protected boolean shouldEvict(long key, Tile value) {
			if (count > limit) {
				count--;
				return true;
			}
			return false;
		}
	};

	public synchronized void put(long key, Tile tile) {
		if (limit == 0) {
			return;
		}
		if (!recent.containsKey(key)) {
			count++;
		}
		recent.put(key, tile);
		// Counts puts since the last takePutCount call, which reads and resets it atomically.
		putCount++;
	}

	public synchronized int takePutCount(GL10 gl) {
		int h = putCount;
		putCount = 0;
		return h;
	}

	public synchronized Tile get(long key) {
		if (limit == 0) {
			return null;
		}
		return recent.get(key);
	}

	public synchronized Tile peek(long key) {
		if (limit == 0) {
			return null;
		}
		return recent.peek(key);
	}
}
