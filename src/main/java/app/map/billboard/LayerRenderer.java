package app.map.billboard;

import app.geometry.Camera2;
import app.geometry.Point3D;
import app.overlay.MapFeature;
import app.scene.PickingManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for one layer that can also draw a picking pass and report an overlay's anchor point.
 */
public interface LayerRenderer extends Renderer {
    // Draw items for picking
    void drawOverlay(GL10 gl, Camera2 camera, PickingManager colors, Pass pass);
    // Get anchor point of an overlay
    Point3D getPosition(MapFeature feature, Camera2 camera, Point3D position);
}
