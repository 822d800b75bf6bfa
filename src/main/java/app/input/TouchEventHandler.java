package app.input;

import android.view.MotionEvent;

/**
 * Sees the map view's touch events before the camera does; returning true consumes the event.
 */
public interface TouchEventHandler {
	/**
	 * Called on the UI thread for each event, in list order. Returning true keeps the event from
	 * the camera.
	 */
	boolean onTouch(MotionEvent event);
}
