/*
 * Caches GL textures keyed by Bitmap under a byte budget, uploading each bitmap on first request
 * with edges clamped. Entries pushed out of recent by the limit move to unused, and getTexture
 * revives them. evictUnused advances frame and deletes textures in unused stamped in neither the
 * current nor the previous frame.
 */
package app.cache;

import android.graphics.Bitmap;

import app.graphics.TextureUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {
	private int size = 0;
	private int frame = 0;

	private LinkedHashMap<Bitmap, TextureEntry> recent = new LinkedHashMap<Bitmap, TextureEntry>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Bitmap, TextureEntry> eldest) {
			if (size > maxSize) {
				size -= eldest.getValue().size;
				unused.put(eldest.getKey(), eldest.getValue());
				return true;
			}
			return false;
		}
	};

	private Map<Bitmap, TextureEntry> unused = new HashMap<Bitmap, TextureEntry>();
	private int maxSize;

	public TextureCache(int maxSize) {
		this.maxSize = maxSize;
	}

	private class TextureEntry {
		public int texture;
		public int frame;
		public final int size;

		public TextureEntry(Bitmap bitmap) {
			// Integer estimate rowBytes * height * 16 / 3; a null bitmap counts as 0.
			size = bitmap != null ? (bitmap.getRowBytes()
					* bitmap.getHeight() * 4 * 4 / 3) : 0;
		}
	}

	public synchronized void evictUnused(GL10 gl) {
		if (!unused.isEmpty()) {
			Iterator<Map.Entry<Bitmap, TextureEntry>> iterator = unused.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				TextureEntry e = iterator.next().getValue();
				// delete textures not used in the current or previous frame
				if (e.frame != frame && e.frame + 1 != frame) {
					TextureUtils.deleteTexture(gl, e.texture);
					iterator.remove();
				}
			}
		}

		// Stamps made before this increment still count as the previous frame on the next call.
		frame++;
	}

	/**
	 * The lookup, the upload of a missing bitmap and the insert run under the cache lock, so two
	 * callers missing the same bitmap upload it once.
	 */
	public synchronized int getTexture(GL10 gl, Bitmap bitmap) {
		TextureEntry entry = recent.get(bitmap);
		if (entry == null) {
			// A hit in unused is moved back and its size counted again, which can push another
			// entry out.
			entry = unused.remove(bitmap);
			if (entry != null) {
				size += entry.size;
				recent.put(bitmap, entry);
			}
		}
		if (entry != null) {
			entry.frame = frame;
			return entry.texture;
		}

		// The bitmap's own lock is taken while the cache lock is still held.
		synchronized (bitmap) {
			entry = new TextureEntry(bitmap);
			entry.texture = TextureUtils.uploadTexture(gl, bitmap);

			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);

			size += entry.size;
			recent.put(bitmap, entry);
			entry.frame = frame;
			return entry.texture;
		}
	}

	public synchronized void clear(GL10 gl) {
		recent.clear();
		unused.clear();
		size = 0;
		frame = 0;
	}
}
