/*
 * Marker whose anchor follows a single-finger drag. startDrag projects the anchor to screen space
 * and accepts the press only if it falls inside a box sized from the pressed image. It then
 * records the finger-to-anchor offset and registers a touch handler on the map. Each move maps the
 * offset screen point back to layer coordinates, clamps it to the layer bounds and lets the
 * DragListener veto it before setAnchor is called. Lifting or cancelling the touch unregisters the
 * handler and reports the end of the drag.
 */
package app.overlay;

import android.view.MotionEvent;

import app.geometry.Bounds;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.graphics.MathUtils;
import app.layer.MapLayer;
import app.map.render.MapController;
import app.marker.BitmapMarkerOptions;
import app.view.DragListener;
import app.input.TouchEventHandler;

public class DraggableOverlay extends Marker
{
    /**
     * Screen-pixel offset from the touch to the anchor, added to every move so the anchor keeps
     * its place relative to the finger; reset to 0 when a drag ends.
     */
    private double offsetX;
    private double offsetY;
    private DragListener listener;
    private DragTouchListener touchListener;
    /**
     * startDrag only proceeds while this is set; a new overlay can be dragged.
     */
    private volatile boolean draggable = true;

    protected DraggableOverlay()
    {
        super(null, null, (BitmapMarkerOptions) null, null);
    }

    public void setDragListener(DragListener listener)
    {
        this.listener = listener;
    }

    private class DragTouchListener implements TouchEventHandler
    {
        @Override
        public boolean onTouch(MotionEvent event)
        {
            // Multi-finger events are left unhandled.
            if(event.getPointerCount() > 1)
            {
                return false;
            }
            switch(event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    onDragMove(event.getX(), event.getY());
                    break;
                // A down event is consumed without moving the anchor.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // The lift position is applied before the handler is removed.
                    onDragMove(event.getX(), event.getY());
                    endDrag();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endDrag();
                    break;
                default:
                return false;
            }
            return true;
        }
    }

    private void onDragMove(float x, float y)
    {
        MapLayer layer = getLayer();
        if(layer == null)
        {
            return;
        }
        MapModel mapModel = layer.getMap();
        if(mapModel == null)
        {
            return;
        }
        MapController mapController = mapModel.renderer;
        if(mapController == null)
        {
            return;
        }
        // The screen point is shifted by the stored offset and resolved on the map surface, then
        // converted from map-state projection coordinates into the layer's coordinates.
        Point3D pointInTerrain = mapController.screenToMapPoint(x + offsetX, y + offsetY, true);
        Point2D midMapPosition = layer.getProjection().projectPoint3(mapController.getMapState().getProjection().unprojectPoint(pointInTerrain));

        Bounds bounds = layer.getProjection().getBounds();
        // Example: with bounds from x 0 to 100, a drag to x 130 pins the anchor at x 100.
        midMapPosition = new Point2D(MathUtils.clamp(midMapPosition.x, bounds.minX, bounds.maxX), MathUtils.clamp(midMapPosition.y, bounds.minY, bounds.maxY));
        DragListener listener = this.listener;
        // The listener is read once into a local. With no listener every move is accepted, and a
        // listener returning false keeps the old anchor.
        if(listener == null || listener.onDrag(this, midMapPosition))
        {
            setAnchor(midMapPosition);
        }
    }

    private void endDrag()
    {
        MapLayer layer = getLayer();
        if(layer != null)
        {
            MapModel mapModel = layer.getMap();
            if(mapModel != null)
            {
                // If the layer or map is gone the handler stays registered, but the listener is
                // still notified.
                mapModel.touchHandlers.remove(touchListener);
                touchListener = null;
            }
        }
        DragListener listener = this.listener;
        if(listener != null)
        {
            listener.onDragEnd(this);
        }
        offsetX = offsetY = 0;
    }

    public boolean startDrag(float startX, float startY)
    {
        if(!draggable)
        {
            return false;
        }
        MapLayer layer = getLayer();
        if(layer == null)
        {
            return false;
        }
        MapModel mapModel = layer.getMap();
        if(mapModel == null)
        {
            return false;
        }
        MapController mapController = mapModel.renderer;
        if(mapController == null)
        {
            return false;
        }
        Point3D pointInTerrain = mapController.getMapState().getProjection().projectPoint(layer.getProjection().unprojectPoint3(getAnchor()));
        Point2D screenPos = mapController.projectToScreen(pointInTerrain.x, pointInTerrain.y, pointInTerrain.z);
        double styleXOffset = 0;
        double styleYOffset = 0;
        MapFeature.State state = getState();
        if(state != null)
        {
            BitmapMarkerOptions markerOptions = (BitmapMarkerOptions) state.options;
            if(markerOptions != null)
            {
                // Example: widthMeters 500000 (scale 1 from OverlayImage) on a view 1080 pixels
                // wide gives 1080 / 16 = 67.5 pixels on either side of the anchor.
                styleXOffset = (markerOptions.pressedImage.widthMeters * mapController.getView().getWidth()) / 500000f / 16f;
                styleYOffset = (markerOptions.pressedImage.heightMeters * mapController.getView().getHeight()) / 500000f / 16f;
            }
        }
        // Without state or options both limits stay 0, so the strict test fails and the drag is
        // refused.
        if(Math.abs(screenPos.x - startX) < styleXOffset && Math.abs(screenPos.y - startY) < styleYOffset)
        {
            // The offset is anchor minus touch, so adding it to later touch positions gives where
            // the anchor should be.
            offsetX = screenPos.x - startX;
            offsetY = screenPos.y - startY;

            DragTouchListener touchListener = this.touchListener;
            // Any handler left from an earlier drag is removed first, so only one is registered.
            if(touchListener != null)
            {
                mapModel.touchHandlers.remove(touchListener);
                this.touchListener = null;
            }
            touchListener = this.touchListener = new DragTouchListener();
            mapModel.touchHandlers.add(touchListener);
            DragListener listener = this.listener;
            if(listener != null)
            {
                listener.onDragStart(this);
            }
            return true;
        }
        mapModel.touchHandlers.remove(touchListener);
        touchListener = null;
        return false;
    }
}
