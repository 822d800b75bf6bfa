package app.executor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.geometry.IntBox;
import app.geometry.MapModel;
import app.log.AppLog;

public abstract class ImageTask implements CancelableTask {
    protected IntBox zoomLevels;
    protected MapModel cache;
    protected long timestamp;

    public ImageTask(IntBox zoomLevels, MapModel cache, long timestamp) {
        this.cache = cache;
        this.zoomLevels = zoomLevels;
        // The zoom offset is folded into the key, so the same time at two zoom offsets gives two
        // keys.
        this.timestamp = timestamp + zoomLevels.id;

        // Registering at construction marks the key pending until release or cancel removes it.
        cache.pendingTiles.add(this.timestamp);
    }

    protected void release() {
        cache.pendingTiles.remove(this.timestamp);
        // A render is requested so the view notices the changed pending set.
        cache.renderer.requestRender();
    }

    protected void decodeAndStore(byte[] data) {
        if (data == null) {
            AppLog.error(this.getClass().getName() + ": No data.");

            return;
        }

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bitmaps are decoded without density scaling, so the pixel size matches the encoded
            // image.
            o.inScaled = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);

            if (bitmap == null) {
                AppLog.error(this.getClass().getName() + ": Failed to decode the image.");
            }
        } catch (Throwable tr) {
            AppLog.error(this.getClass().getName() + ": Exception while decoding the image. " + tr.getMessage());
        }

        // Raw bytes and bitmap are cached together, and only when decoding succeeded.
        if (bitmap != null) {
            cache.byteCache.put(timestamp, data);
            cache.bitmapCache.queue(timestamp, bitmap);
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void cancel() {
        // Cancel only clears the pending key; unlike release, it requests no render.
        cache.pendingTiles.remove(timestamp);
    }

    @Override
    public void run() {

    }
}
