package app.map.view;

import app.overlay.MapFeature;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map listener: told of the GL surface, of camera changes, of taps and selections, and given
 * a chance to draw under and over the map's overlay pass. Every hook does nothing unless a
 * subclass overrides it.
 */
public abstract class OverlayHost {

    /**
     * Called when the GL surface is created, with its EGL config.
     */
    public void onGlCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /** The camera moved. */
    public void invalidate() {
    }

    /** Called on the GL thread before each frame is drawn. */
    public void updateGl(GL10 gl) {
    }

    /** A tap on the open label of the selected feature. */
    public void onSelectionChanged(MapFeature feature, boolean longClick) {
    }

    /** A tap that hit no feature, at map coordinates. */
    public void onTapEmpty(double x, double y, boolean longClick) {
    }

    /**
     * A tap hit a feature that has a label; returns whether its label is to be shown.
     */
    public boolean onSelectionUpdated(MapFeature feature, boolean longClick) {
        // By default every labelled feature that is tapped shows its label.
        return true;
    }

    /** A tap hit a feature, anchored at map coordinates. */
    public void onSelectionMoved(MapFeature feature, double x, double y, boolean longClick) {
    }

    /**
     * Runs before the map's overlay pass, so what it draws lies beneath.
     */
    public void drawUnder(GL10 gl, float pixelScale) {
    }

    /**
     * Runs after the overlay pass, so what it draws lies on top.
     */
    public void drawOver(GL10 gl, float pixelScale) {
    }
}
