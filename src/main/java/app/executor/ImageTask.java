/*
 * Base for tile-loading tasks that register their tile key as pending with the map model when
 * constructed, and clear it through either cancel or release. decodeAndStore turns fetched bytes
 * into a bitmap. Only when decoding succeeds does it put the raw bytes in the model's byte cache
 * and queue the bitmap in its bitmap cache.
 */
package app.executor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.geometry.IntBox;
import app.geometry.MapModel;
import app.log.AppLog;

public abstract class ImageTask implements CancelableTask {
    protected IntBox tile;
    protected MapModel model;
    protected long key;

    public ImageTask(IntBox tile, MapModel model, long keyOffset) {
        this.model = model;
        this.tile = tile;
        // The layer's key offset is added to the tile id, so the same tile in two layers gives two
        // keys.
        this.key = keyOffset + tile.id;

        // Registering in the constructor makes the key pending from the moment the task exists,
        // before it is ever queued.
        model.pendingTiles.add(this.key);
    }

    protected void release() {
        model.pendingTiles.remove(this.key);
        model.renderer.requestRender();
    }

    protected void decodeAndStore(byte[] data) {
        if (data == null) {
            AppLog.error(this.getClass().getName() + ": No data.");

            return;
        }

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Keeps the decoded bitmap at the image's own pixel size instead of scaling it for
            // screen density.
            o.inScaled = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);

            if (bitmap == null) {
                AppLog.error(this.getClass().getName() + ": Failed to decode the image.");
            }
        } catch (Throwable tr) {
            AppLog.error(this.getClass().getName() + ": Exception while decoding the image. " + tr.getMessage());
        }

        // A null result or a thrown error leaves both caches untouched, so a failed tile stores
        // nothing.
        if (bitmap != null) {
            model.byteCache.put(key, data);
            model.bitmapCache.queue(key, bitmap);
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void cancel() {
        model.pendingTiles.remove(key);
    }

    @Override
    public void run() {

    }
}
