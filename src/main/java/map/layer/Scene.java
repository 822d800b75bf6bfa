package map.layer;

import android.view.MotionEvent;

import app.geometry.MapModel;
import app.input.TouchEventHandler;
import app.overlay.DraggableOverlay;
import app.overlay.Marker;
import app.projection2.Terrain;
import app.source.Source;

import java.util.LinkedList;
import java.util.List;

/**
 * An {@link ElementLayer} of markers that claims single-finger touches
 * hitting one of its visible draggable items.
 * @see DataLayer
 * @see ElementLayer
 *
 */
public class Scene extends ElementLayer<Marker> {
    // working sets for handling redraw and interactions
    protected List<DraggableOverlay> clickableItems = null;
    protected TouchHandler touchHandler = null;

    public Scene(Terrain proj) {
        super(proj);
    }

    public Scene(Source<Marker> source) {
        super(source);
    }

    /**
     * Moves the touch handler from the old map to the new one; synchronized so two attaches cannot
     * both register a handler.
     */
    @Override
    public synchronized void setMap(MapModel map) {
        MapModel oldMapModel = getMap();

        // remove the click handler from the view
        if ((oldMapModel != null) && (touchHandler != null)) {
            oldMapModel.touchHandlers.remove(touchHandler);
            // Cleared so that the check below registers a fresh handler on the new map; otherwise
            // the new map would get none.
            touchHandler = null;
        }

        super.setMap(map);

        // register the touch/click handler
        if ((map != null) && (touchHandler == null)) {
            touchHandler = new TouchHandler();
            map.touchHandlers.add(touchHandler);
        }
    }

    /**
     * Rebuilds the draggable subset before handing the list on; it stays null when markers is null
     * or holds no DraggableOverlay.
     */
    @Override
    public void setItems(List<Marker> markers) {
        List<DraggableOverlay> clickables = null;

        // update the interactable items
        if (markers != null) {
            for (Marker candidate : markers) {
                if (candidate instanceof DraggableOverlay) {
                    if (clickables == null)
                        clickables = new LinkedList<>();

                    clickables.add((DraggableOverlay) candidate);
                }
            }
        }

        // Replaced as a whole, so the touch handler sees either the old or the new list, never a
        // half-built one.
        clickableItems = clickables;
        super.setItems(markers);
    }

    /**
     * Claims an event only for one pointer on a visible item of a visible layer whose startDrag
     * accepts the point.
     */
    protected class TouchHandler implements TouchEventHandler {
        @Override
        public boolean onTouch(MotionEvent e) {
            // single finger only, and only while the layer is shown
            if (e.getPointerCount() > 1 || !isVisible2())
                return false;

            // original starting position
            float x = e.getX();
            float y = e.getY();

            // check all items for a hit until we determine someone wishes to handle it
            List<DraggableOverlay> items = clickableItems;
            if (items != null) {
                for (DraggableOverlay m : items) {
                    // ensure feature is visible
                    if (!m.isVisible()) continue;

                    // The first accepting item in list order wins; later items are not asked.
                    if (m.startDrag(x, y))
                        return true;
                }
            }

            return false;
        }
    }
}
