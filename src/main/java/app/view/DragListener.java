package app.view;

import app.geometry.Point2D;
import app.overlay.DraggableOverlay;

/**
 * Told when a draggable overlay is picked up, moved and let go.
 */
public interface DragListener {

	/**
	 * Called when the overlay is picked up.
	 */
	void onDragStart(DraggableOverlay overlay);

	/** Returns false to keep the overlay where it is instead of moving it to the map point. */
	boolean onDrag(DraggableOverlay overlay, Point2D mapPoint);

	/**
	 * Called when the overlay is let go.
	 */
	void onDragEnd(DraggableOverlay overlay);
}
