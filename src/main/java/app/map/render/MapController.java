package app.map.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.map.geometry.Viewport;
import app.layer.MapLayer;
import app.overlay.MapFeature;
import app.view.MapView;
import app.projection.Projection;

/**
 * Map rendering interface.
 */
public interface MapController extends GLSurfaceView.Renderer, MapView {
    /**
     * Through GLSurfaceView.Renderer, implementations also receive the surface-created,
     * surface-changed and draw-frame callbacks.
     */
    public void captureBitmap(Bitmap bitmap);

    public Point3D screenToGeo(double x, double y, boolean allowOutside);

    public Point2D unproject(double x, double y, double z);

    public void setViewState(double cx, double cy, double cz, double dx, double dy, double dz, double heading, double tilt, double scale, boolean relative, boolean animated, boolean lock);

    public void setCenter(double x, double y, double z, boolean animated);

    public Vector3D getDisplayState();

    public Point3D getFocusPoint();

    public void restoreState();

    public void reset();

    public void setHeading(float heading);

    public void setTilt(float tilt);

    public float getHeading();

    public float getTilt();

    public void setZoom(float z, int duration);

    public float getZoom();

    public Point3D getCamera();

    public void addLayer(MapLayer layer);

    public void removeLayer(MapLayer layer);

    public void setWatermark(Bitmap bitmap);

    public GLSurfaceView getView();

    public void setElevation(float elevation, int duration);

    public void setRotation(float rotation, int duration);

    public void setScale(float scale, int duration);

    public void setStereoEnabled(boolean enable);

    /**
     * Takes a Projection of the kind StereoRendererFactory.createRenderMode builds.
     */
    public void setRenderMode(Projection mode);

    public Projection getRenderMode();

    public void animateTo(double x, double y, double z, int v, boolean straight);

    public MapFeature getPickedFeature();

    public void refresh();

    public void requestRender();

    public float getRotation();

    public float getScale();

    public void fling(float x, float y);

    public void zoomBy(float v);

    public void pan(float x, float y);

    public Viewport getViewport();

    public void attachView(GLSurfaceView view);

    public void start();

    public void stop();

    public void pause();

    public void resume();

    public boolean onTouchEvent(MotionEvent event);
}
