/*
 * Turns queued bitmaps into GL textures and caches them by long key under a byte budget. queue
 * holds bitmaps in a pending list, replacing and recycling an earlier bitmap for the same key.
 * Each upload call uploads at most one, puts it in recent, sweeps stale textures out of secondary
 * and advances frame. Entries that recent evicts go to secondary, and get moves them back.
 */
package app.cache;

import android.graphics.Bitmap;

import app.graphics.ChainedTable;
import app.graphics.LinkedCache;
import app.graphics.LongKeyMap;
import app.graphics.TextureUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.opengles.GL10;

public class PendingBitmapCache {
	private int size;
	private int frame = 0;
	private int maxSize;

	private class PendingEntry {
		public volatile int texture;
		public volatile int frame;
		public final long key;
		public volatile Bitmap bitmap;
		public final int size;

		public PendingEntry(long key, Bitmap bitmap) {
			this.key = key;
			this.bitmap = bitmap;
			// Adds about a third to the bitmap's bytes, e.g. 1024 row bytes by 256 rows gives
			// 262144 * 1.33 = 348651.
			this.size = (int) (bitmap.getRowBytes() * bitmap.getHeight() * 1.33f);
		}
	}

	private LinkedCache<PendingEntry> recent = new LinkedCache<PendingEntry>() {
		@Override
		protected boolean shouldEvict(long key, PendingEntry last) {
			// An evicted entry keeps its texture; upload deletes it later only if no get or peek
			// stamps it again in time.
			if (PendingBitmapCache.this.size > maxSize) {
				PendingBitmapCache.this.size -= last.size;
				secondary.put(key, last);
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			String res = "";
			LinkedEntry curr = newest;
			while (curr != null) {
				res += ((PendingEntry) curr.value).key + "; ";
				curr = curr.prev;
			}
			return res;
		}
	};

	private ChainedTable<PendingEntry> secondary = new ChainedTable<PendingEntry>();

	private List<PendingEntry> pending = new LinkedList<PendingEntry>();

	public synchronized void queue(long key, Bitmap bitmap) {
		PendingEntry e = new PendingEntry(key, bitmap);
		ListIterator<PendingEntry> li = pending.listIterator();
		while (li.hasNext()) {
			PendingEntry p = li.next();
			if (p.key == key) {
				p.bitmap.recycle();
				li.set(e);
				return;
			}
		}
		pending.add(e);
	}

	public synchronized int upload(GL10 gl) {
		boolean uploaded = false;
		if (pending.size() > 0) {
			Iterator<PendingEntry> it = pending.iterator();
			if (it.hasNext()) {
				PendingEntry pe = it.next();
				it.remove();

				pe.frame = frame;
				pe.texture = TextureUtils.uploadTexture(gl, pe.bitmap);

				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);

				pe.bitmap.recycle();
				pe.bitmap = null;

				// A re-upload for a key already in recent replaces the old entry, so its size and
				// texture are released first.
				PendingEntry old = recent.get(pe.key);
				if (old != null) {
					size -= old.size;
					recent.remove(old.key);
					TextureUtils.deleteTexture(gl, old.texture);
				}

				size += pe.size;
				recent.put(pe.key, pe);
				
				uploaded = true;
			}
		}

		if (!secondary.isEmpty()) {
			Iterator<LongKeyMap.ChainNode<PendingEntry>> iterator = secondary.iterator();
			while (iterator.hasNext()) {
				PendingEntry e = iterator.next().getValue();
				// delete textures not used in the current or previous frame
				if (e.frame != frame && e.frame + 1 != frame) {
					TextureUtils.deleteTexture(gl, e.texture);
					iterator.remove();
				}
			}
		}

		// Advancing after the sweep means an entry stamped during this call also survives the next
		// call's sweep, and is deleted on the one after.
		frame++;
		
		// Returns 1 if a bitmap was uploaded this call, else 0.
		return uploaded ? 1 : 0;
	}

	public synchronized int get(long key) {
		PendingEntry e = recent.get(key);
		if (e == null) {
			e = secondary.remove(key);
			// Returns 0 when no texture is known for the key; a hit in secondary is counted again
			// and moved back into recent, which may push other entries out.
			if (e == null || e.frame == -1) {
				return 0;
			}
			size += e.size;
			recent.put(key, e);
		}
		e.frame = frame;
		return e.texture;
	}

	public synchronized int peek(long key) {
		// Unlike get, a hit in secondary stays there, but the frame stamp is still refreshed so
		// the sweep in upload spares it.
		PendingEntry e = recent.peek(key);
		if (e == null) {
			e = secondary.get(key);
			if (e == null || e.frame == -1)
				return 0;
		}
		e.frame = frame;
		return e.texture;
	}

	public synchronized void clear(GL10 gl) {
		recent.clear();
		secondary.clear();
		pending.clear();
		size = 0;
		frame = 0;
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		recent.evictEldest();
	}
}
