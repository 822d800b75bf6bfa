/*
 * Callbacks a map view uses to hand touch events, taps, long presses and zoom requests to a
 * gesture handler and manage its fling animation.
 */
package app.map.gesture;

import android.view.MotionEvent;

public interface GestureListener {
  boolean onTouchEvent(MotionEvent event);
  void resetState();
  void cancelAnimation();
  void onLongPress(float x, float y);
  void ensureFlingThread();
  void onClick(float x, float y);
  void zoomOut();
  void zoomInAt(float x, float y);
  void startTwoFingerGesture(float x1, float y1, float x2, float y2);
  void setPanAnchor(float x, float y);
}
