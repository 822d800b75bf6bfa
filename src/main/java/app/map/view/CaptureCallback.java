package app.map.view;

import android.graphics.Bitmap;

/**
 * Receives a capture of the map once the renderer has drawn a settled frame.
 */
public interface CaptureCallback {
    /**
     * Called with the captured frame as a bitmap.
     */
    void onCapture(Bitmap bitmap);
}
