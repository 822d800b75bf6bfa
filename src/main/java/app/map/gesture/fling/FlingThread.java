package app.map.gesture.fling;

import app.geometry.GestureConfig;
import app.map.gesture.GestureListener;

/**
 * Watches the touches that start while the map is idle and decides what they are: a drag (the
 * listener starts panning), a long press, a click, a double tap (zoom in there), a two-finger tap
 * (zoom out) or a two-finger gesture. Events come from the UI thread; the time-outs of the long
 * press and of the click (which waits for a possible second tap) run on this thread. It starts
 * itself and runs until quit().
 */
public class FlingThread extends Thread {

    /** Movement in pixels after which a touch is a drag. */
    static final float TOUCH_SLOP = 16;
    static final long LONG_PRESS_MS = 500;
    static final long DOUBLE_TAP_MS = 300;

    private final GestureListener listener;
    private boolean tracking;
    private boolean quit;
    private float downX, downY;
    private long downTime;
    private boolean secondPointer;
    private float secondX, secondY;
    private boolean secondTap;
    /** Time of the click that waits for a second tap, or 0. */
    private long pendingClickTime;
    private float clickX, clickY;

    public FlingThread(GestureListener listener, GestureConfig config) {
        this.listener = listener;
        // A daemon thread, so it does not keep the process alive. It starts only after its fields
        // are set.
        setDaemon(true);
        setName("FlingThread");
        start();
    }

    public synchronized boolean isTracking() {
        return tracking;
    }

    public synchronized void startTracking() {
        tracking = true;
        secondPointer = false;
        secondTap = false;
    }

    public synchronized void onDown(float x, float y) {
        long now = System.currentTimeMillis();
        // A second touch close to a waiting click and soon after it is a double tap.
        secondTap = pendingClickTime != 0 && now - pendingClickTime < DOUBLE_TAP_MS
                && Math.abs(x - clickX) < TOUCH_SLOP * 4 && Math.abs(y - clickY) < TOUCH_SLOP * 4;
        // Any new touch ends the wait, so a double tap never also fires the click.
        pendingClickTime = 0;
        downX = x;
        downY = y;
        downTime = now;
        notifyAll();
    }

    public void onMove(float x, float y) {
        float x1, y1;
        boolean two;
        synchronized (this) {
            // Only movement of more than 16 px from the down point turns tracking into a drag.
            if (!tracking || Math.hypot(x - downX, y - downY) <= TOUCH_SLOP) {
                return;
            }
            tracking = false;
            two = secondPointer;
            x1 = downX;
            y1 = downY;
        }
        // The listener is called outside the lock, so the timer thread is not held up.
        if (two) {
            listener.startTwoFingerGesture(x, y, secondX, secondY);
        } else {
            // The drag pans from where the finger went down.
            listener.setPanAnchor(x1, y1);
        }
    }

    public void onUp() {
        boolean doubleTap;
        synchronized (this) {
            if (!tracking) {
                return;
            }
            tracking = false;
            doubleTap = secondTap;
            secondTap = false;
            // A single tap becomes a pending click, fired by run() after 300 ms unless another
            // down arrives first.
            if (!doubleTap) {
                pendingClickTime = System.currentTimeMillis();
                clickX = downX;
                clickY = downY;
                notifyAll();
            }
        }
        if (doubleTap) {
            listener.zoomInAt(downX, downY);
        }
    }

    public synchronized void onPointerDown(float x, float y) {
        secondPointer = true;
        secondX = x;
        secondY = y;
    }

    public void onPointerUp() {
        synchronized (this) {
            // Lifting the second finger before any drag counts as a two-finger tap.
            if (!tracking || !secondPointer) {
                return;
            }
            tracking = false;
        }
        listener.zoomOut();
    }

    /** Forgets the touch being watched and a click waiting for a second tap. */
    public synchronized void cancelFling() {
        tracking = false;
        pendingClickTime = 0;
        secondTap = false;
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            boolean longPress = false, click = false;
            float x, y;
            synchronized (this) {
                if (quit) {
                    return;
                }
                long now = System.currentTimeMillis();
                long wait = 0;
                // A second finger, or the second tap of a double tap, rules out the long press.
                if (tracking && !secondPointer && !secondTap) {
                    long due = downTime + LONG_PRESS_MS;
                    if (now >= due) {
                        tracking = false;
                        longPress = true;
                    } else {
                        wait = due - now;
                    }
                }
                if (pendingClickTime != 0) {
                    long due = pendingClickTime + DOUBLE_TAP_MS;
                    if (now >= due) {
                        pendingClickTime = 0;
                        click = true;
                    } else {
                        // Waits for the earlier of the two deadlines. A wait of 0 means waiting
                        // until notified.
                        wait = wait == 0 ? due - now : Math.min(wait, due - now);
                    }
                }
                // The coordinates are taken under the lock, before the listener runs unlocked.
                x = longPress ? downX : clickX;
                y = longPress ? downY : clickY;
                if (!longPress && !click) {
                    try {
                        // wait releases the lock. The loop checks everything again on waking,
                        // including spurious wake-ups.
                        wait(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, like quit().
                        return;
                    }
                    continue;
                }
            }
            if (longPress) {
                listener.onLongPress(x, y);
            } else {
                listener.onClick(x, y);
            }
        }
    }
}
