/*
 * Maps OverlayImage regions to GL textures under a byte budget, uploading a region's image on
 * first request. Entries pushed out of recent by the limit move to unused, where getTexture can
 * bring them back. evictUnused advances frame and deletes textures in unused stamped in neither
 * the current nor the previous frame.
 */
package app.cache;

import android.graphics.Bitmap;

import app.geometry.OverlayImage;
import app.graphics.TextureUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class RegionTextureCache {
	private int size = 0;
	private int frame = 0;

	private LinkedHashMap<OverlayImage, TextureEntry> recent = new LinkedHashMap<OverlayImage, TextureEntry>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<OverlayImage, TextureEntry> eldest) {
			// LinkedHashMap calls this after each put, so the new entry's size is already counted;
			// at most one entry leaves per put.
			if (size > maxSize) {
				size -= eldest.getValue().size;
				unused.put(eldest.getKey(), eldest.getValue());
				return true;
			}
			return false;
		}
	};

	private Map<OverlayImage, TextureEntry> unused = new HashMap<OverlayImage, TextureEntry>();
	private int maxSize;

	public RegionTextureCache(int maxSize) {
		this.maxSize = maxSize;
	}

	private class TextureEntry {
		public volatile int texture;
		public volatile int frame;
		public final int size;

		public TextureEntry(Bitmap bitmap) {
			// Integer estimate rowBytes * height * 16 / 3, e.g. 1024 row bytes by 256 rows gives
			// 4194304 / 3 = 1398101; no bitmap counts as 0.
			size = bitmap != null ? (bitmap.getRowBytes()
					* bitmap.getHeight() * 4 * 4 / 3) : 0;
		}
	}

	public synchronized void evictUnused(GL10 gl) {
		if (!unused.isEmpty()) {
			Iterator<Map.Entry<OverlayImage, TextureEntry>> iterator = unused.entrySet()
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

		frame++;
	}

	public int getTexture(GL10 gl, OverlayImage region) {
		TextureEntry entry;
		synchronized (this) {
			entry = recent.get(region);
			if (entry == null) {
				entry = unused.remove(region);
				if (entry != null) {
					size += entry.size;
					recent.put(region, entry);
				}
			}
			if (entry != null) {
				entry.frame = frame;
				return entry.texture;
			}
		}

		// The upload runs outside the cache lock, holding only the region's lock while its image
		// and repeat fields are read.
		synchronized (region) {
			if (region.image == null) {
				entry = null;
			} else {
				entry = new TextureEntry(region.image);
				entry.texture = TextureUtils.uploadTexture(gl, region.image);

				// A repeat value of 0 clamps that axis; any other value makes the texture repeat.
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						(region.repeatX == 0) ? GL10.GL_CLAMP_TO_EDGE : GL10.GL_REPEAT);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						(region.repeatY == 0) ? GL10.GL_CLAMP_TO_EDGE : GL10.GL_REPEAT);

				entry.frame = frame;
			}
		}

		// Two callers can both miss and upload the same region; the later one keeps the entry put
		// first and deletes its own texture.
		synchronized (this) {
			TextureEntry first = recent.get(region);
			if (entry != null && first != null) {
				TextureUtils.deleteTexture(gl, entry.texture);
				entry = first;
			} else if (entry != null) {
				size += entry.size;
				recent.put(region, entry);
			}
		}

		// Returns 0 when the region had no image.
		return (entry != null) ? entry.texture : 0;
	}

	public synchronized void clear(GL10 gl) {
		recent.clear();
		unused.clear();
		size = 0;
		frame = 0;
	}
}
