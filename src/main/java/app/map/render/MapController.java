package app.map.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.geometry.Camera2;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.layer.MapLayer;
import app.map.view.CaptureCallback;
import app.overlay.MapFeature;
import app.projection.Projection;

/**
 * Map rendering interface: the one set of names that the renderer (MapRenderer3D) implements and
 * that the view, the gestures, the worker threads, the layers and the features call.
 */
public interface MapController extends GLSurfaceView.Renderer {
    /**
     * Through GLSurfaceView.Renderer, implementations also receive the surface-created,
     * surface-changed and draw-frame callbacks.
     */
    public void captureBitmap(CaptureCallback callback);

    public Point3D screenToMapPoint(double x, double y, boolean allowOutside);

    public Point2D projectToScreen(double x, double y, double z);

    public void updateCamera(double cx, double cy, double cz, double fx, double fy, double fz, double ux, double uy, double uz, boolean updateHeading, boolean updateTilt, boolean updateZoom);

    public void setProjectionCamera(double x, double y, double z, boolean up);

    public Point3D getFocusPoint();

    public Point3D getCameraPosition();

    public Vector3D getUpVector();

    public float getAspectRatio();

    public void setHeading(float heading);

    public void setTilt(float tilt);

    public float getHeading();

    public float getTilt();

    public void setZoomLevel(float zoom);

    public float getZoomLevel();

    /** Distance of the camera from its focus at zoom 0. */
    public float getGroundResolution();

    public Camera2 getCameraFrame();

    /** Locks (true) or unlocks (false) the camera state; calls come in pairs from one thread. */
    public void setLocked(boolean locked);

    /** How lit the map is, from 0 to 1; 0 skips the marker pass of the tick worker. */
    public float getDaylight();

    public GLSurfaceView getView();

    public void setView(GLSurfaceView view);

    public void animateZoom(float zoom, int duration);

    public void animateHeading(float heading, int duration);

    public void animateTilt(float tilt, int duration);

    public void setSideBitmap(Bitmap bitmap);

    public void setHorizonBitmap(Bitmap bitmap);

    /**
     * Takes a Projection of the kind StereoRendererFactory.createRenderMode builds.
     */
    public void setMapState(Projection mode);

    public Projection getMapState();

    public void animateFocus(double x, double y, double z, int duration, boolean up);

    /** The feature under the last touch, or null. */
    public MapFeature getSelection();

    public void requestUpdate();

    public void requestRender();

    /** A layer was attached or its content changed. */
    public void onLayerChanged(MapLayer layer);

    /** Schedules the rebuild of a layer's tiles or items. */
    public void updateLayer(MapLayer layer);

    public void startFling();

    public void stopFling();

    public void startRotation();

    public void stopRotation();

    /** A long press at view coordinates: picks the feature there; the host hears it as a long click. */
    public void onLongPress(float x, float y);

    /** A click at view coordinates: picks the feature there for the host. */
    public void onClick(float x, float y);

    public void zoomBy(float v, int duration);

    public void start();

    public void stop();

    public boolean onTouchEvent(MotionEvent event);
}
