/*
 * Mirrors a SQLite tile store as an in-memory LRU of byte lengths so the total stored size can be
 * capped; evicting a key also deletes its row. setPath closes any open database and opens the new
 * one, and open rebuilds the LRU and size from the stored rows. Database errors are logged and
 * swallowed, and put, get and contains do nothing while no database is open or maxSize is 0.
 */
package app.cache;

import app.graphics.LinkedCache;
import app.graphics.LongKeyMap;
import app.storage.SqliteTileCache;
import app.log.AppLog;

import java.util.List;

public class PersistentCache {
	private int maxSize;
	private int size;
	private LinkedCache<Integer> lru = new LinkedCache<Integer>() {
		@Override
		protected boolean shouldEvict(long key, Integer value) {
			// A limit of 0 means disabled, not empty: rows loaded by open before the limit is set stay.
			if (maxSize != 0 && PersistentCache.this.size > maxSize) {
				PersistentCache.this.size -= value;
				try {
					// The key leaves the LRU even if this delete fails.
					database.remove(key);
				} catch (RuntimeException e) {
					AppLog
							.error("PersistentCache: database exception: "
									+ e.getMessage());
				}
				return true;
			}
			return false;
		}
	};

	private SqliteTileCache database;
	private String path;

	public synchronized void put(long key, byte[] value) {
		if (database == null || maxSize == 0) {
			return;
		}
		Integer old = lru.peek(key);
		// Only the change in length is added, e.g. replacing a 300-byte value with a 500-byte one
		// adds 200.
		size += value.length - (old != null ? old : 0);
		lru.put(key, value.length);
		try {
			database.put(key, value);
		} catch (RuntimeException e) {
			AppLog.error("PersistentCache: database exception: "
					+ e.getMessage());
		}
	}

	public synchronized void close() {
		if (database != null) {
			try {
				database.close();
			} catch (RuntimeException e) {
				AppLog.warn("PersistentCache: error while closing database: "
						+ e.getMessage());
			}
			database = null;
		}
	}

	public synchronized boolean contains(long key) {
		if (database == null || maxSize == 0) {
			return false;
		}
		return lru.containsKey(key);
	}

	public synchronized byte[] get(long key) {
		if (database == null || maxSize == 0) {
			return null;
		}
		byte[] value;
		lru.get(key); // update LRU
		try {
			value = database.get(key);
		} catch (RuntimeException e) {
			AppLog.error("PersistentCache: database exception: "
					+ e.getMessage());
			value = null;
		}
		return value;
	}

	public synchronized void open() {
		if (database != null || path == null) {
			return;
		}
		database = new SqliteTileCache(path);
		try {
			List<LongKeyMap.ChainNode<Integer>> entries = database.listEntries();
			// Reached only after listEntries succeeds, so a failed listing leaves the previous LRU
			// and size in place.
			lru.clear();
			size = 0;
			for (LongKeyMap.ChainNode<Integer> entry : entries) {
				size += entry.getValue();
				lru.put(entry.getKey(), entry.getValue());
			}
		} catch (RuntimeException e) {
			AppLog
					.warn("PersistentCache: error while loading tile info from database: "
							+ e.getMessage());
		}
	}

	public synchronized void setPath(String path) {
		close();
		this.path = path;
		open();
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		lru.evictEldest();
	}
}
