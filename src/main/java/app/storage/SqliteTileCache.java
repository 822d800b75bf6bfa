/*
 * Persists compressed tile blobs in one SQLite table keyed by tile id, together with the insertion
 * time. put, get, listEntries and remove do nothing when the database is closed: get then returns
 * null and listEntries an empty list. listEntries reports each tile's blob length, oldest first.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.graphics.LongKeyMap;
import app.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SqliteTileCache
{
	private final SQLiteDatabase db;

	public SqliteTileCache(String filePath)
	{
		File file = new File(filePath);
		File parent = file.getParentFile();
		if(parent != null)
		{
			parent.mkdirs();
		}
		// Existence is checked before opening, since opening creates the file; the page size is
		// set only on a new database, because SQLite applies it only before the first table is
		// written.
		boolean created = file.exists();
		db = SQLiteDatabase.openOrCreateDatabase(filePath, null);
		if(!created)
		{
			try 
			{
				db.compileStatement("PRAGMA page_size=4096").execute();
			} 
			catch(RuntimeException e) 
			{
				AppLog.debug("PersistentCacheDbHelper: could not set page size!");
			}
		}
		db.compileStatement("CREATE TABLE IF NOT EXISTS persistent_cache (tileId INTEGER NOT NULL PRIMARY KEY, compressed BLOB, time INTEGER)").execute();
	}

	public void put(long tileId, byte[] compressed)
	{
		if(!db.isOpen())
		{
			return;
		}
		ContentValues values = new ContentValues();
		values.put("tileId", tileId);
		values.put("compressed", compressed);
		long time = System.currentTimeMillis();
		values.put("time", time);
		// Android's insert reports a conflict by returning -1 rather than throwing, so an existing
		// tileId keeps its old blob and time.
		db.insert("persistent_cache", null, values);
	}

	public void close()
	{
		if (db.isOpen())
		{
			db.close();
		}
	}

	public byte[] get(long tileId) 
	{
		if(!db.isOpen())
		{
			return null;
		}
		// Returns the first matching row's blob, or null when there is no row or no cursor.
		Cursor cursor = db.rawQuery("SELECT compressed FROM persistent_cache WHERE tileId = ?", new String[] { Long.toString(tileId) });
		if(cursor == null)
		{
			return null;
		}
		byte[] result = null;
		if(cursor.moveToNext()) 
		{
			result = cursor.getBlob(0);
		}
		cursor.close();
		return result;
	}

	public List<LongKeyMap.ChainNode<Integer>> listEntries()
	{
		List<LongKeyMap.ChainNode<Integer>> result = new ArrayList<LongKeyMap.ChainNode<Integer>>();
		if(!db.isOpen())
		{
			return result;
		}
		// Ordered by insertion time, oldest first; each node pairs the tile id with the blob's
		// length in bytes.
		Cursor cursor = db.rawQuery("SELECT tileId, LENGTH(compressed) FROM persistent_cache ORDER BY time ASC", null);
		if(cursor == null)
		{
			return null;
		}
		while(cursor.moveToNext())
		{
			long tileId = cursor.getLong(0);
			int size = cursor.getInt(1);
			result.add(new LongKeyMap.ChainNode<Integer>(tileId, size));
		}
		cursor.close();
		return result;
	}

	public void remove(long key) 
	{
		if(!db.isOpen())
		{
			return;
		}
		SQLiteStatement statement = db.compileStatement("DELETE FROM persistent_cache WHERE tileId = ?");
		statement.bindLong(1, key);
		statement.execute();
		statement.close();
	}
}
