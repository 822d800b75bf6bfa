package app.animation;

import android.os.SystemClock;

import app.geometry.Point3D;
import app.map.render.MapRenderer3D;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Timed camera animations, stepped once per frame on the GL thread. Types: 0 moves the focus and
 * rebuilds the orientation from heading and tilt, 1 moves the focus keeping the up vector,
 * 2 turns the heading, 3 zooms, 4 tilts. A new animation replaces a running one of its type.
 */
public class AnimationQueue {

    /**
     * Stepping and the add methods both go through this renderer; added animations start from its
     * values at that moment.
     */
    private final MapRenderer3D renderer;
    private final List<Animation> animations = new LinkedList<>();

    public AnimationQueue(MapRenderer3D renderer) {
        this.renderer = renderer;
    }

    private static class Animation {
        final int type;
        final long start;
        final int duration;
        final Point3D fromPoint, toPoint;
        final float fromValue, toValue;

        Animation(int type, int duration, Point3D fromPoint, Point3D toPoint, float fromValue, float toValue) {
            this.type = type;
            this.start = SystemClock.uptimeMillis();
            this.duration = duration;
            this.fromPoint = fromPoint;
            this.toPoint = toPoint;
            this.fromValue = fromValue;
            this.toValue = toValue;
        }
    }

    public synchronized void addPointAnimation(int type, int duration, Point3D target) {
        cancelType(type);
        // The start is the focus at the time of adding, so a replaced move continues from wherever
        // the camera has got to. The value fields are unused for this kind.
        animations.add(new Animation(type, duration, renderer.getFocusPoint(), target, 0, 0));
        renderer.requestRender();
    }

    public synchronized void addValueAnimation(int type, int duration, float target) {
        cancelType(type);
        float from;
        if (type == 2) {
            from = renderer.getHeading();
            // The heading turns the short way round: 350 to 10 goes through 0.
            float turn = ((target - from) % 360 + 540) % 360 - 180;
            target = from + turn;
        } else if (type == 3) {
            from = renderer.getZoomLevel();
        } else {
            from = renderer.getTilt();
        }
        animations.add(new Animation(type, duration, null, null, from, target));
        renderer.requestRender();
    }

    public synchronized void cancelType(int type) {
        for (Iterator<Animation> i = animations.iterator(); i.hasNext();) {
            if (i.next().type == type) {
                i.remove();
            }
        }
    }

    /** Steps every animation to the current time and drops the finished ones. */
    public void update() {
        step(SystemClock.uptimeMillis());
    }

    /** Puts every animation at its target at once. */
    public void finishAll() {
        step(Long.MAX_VALUE);
    }

    private void step(long now) {
        List<Animation> current;
        synchronized (this) {
            if (animations.isEmpty()) {
                return;
            }
            // Steps a copy, so the renderer is called without holding the lock. An animation added
            // meanwhile waits for the next frame.
            current = new LinkedList<>(animations);
        }
        for (Animation a : current) {
            // A zero or negative duration, or finishAll, jumps straight to the target without
            // dividing by the duration.
            float t = a.duration <= 0 || now == Long.MAX_VALUE ? 1f
                    : Math.min(1f, (now - a.start) / (float) a.duration);
            // Ease out: fast at first, slowing into the target.
            float f = 1 - (1 - t) * (1 - t);
            switch (a.type) {
                case 0:
                case 1:
                    // Only type 0 asks the renderer to rebuild the orientation.
                    renderer.setProjectionCamera(a.fromPoint.x + (a.toPoint.x - a.fromPoint.x) * f,
                            a.fromPoint.y + (a.toPoint.y - a.fromPoint.y) * f,
                            a.fromPoint.z + (a.toPoint.z - a.fromPoint.z) * f, a.type == 0);
                    break;
                case 2:
                    renderer.setHeading(a.fromValue + (a.toValue - a.fromValue) * f);
                    break;
                case 3:
                    renderer.setZoomLevel(a.fromValue + (a.toValue - a.fromValue) * f);
                    break;
                default:
                    renderer.setTilt(a.fromValue + (a.toValue - a.fromValue) * f);
                    break;
            }
            // Removes this very object. A newer animation of the same type that replaced it stays.
            if (t >= 1) {
                synchronized (this) {
                    animations.remove(a);
                }
            }
        }
        synchronized (this) {
            // Asks for more frames only while something is still running.
            if (!animations.isEmpty()) {
                renderer.requestRender();
            }
        }
    }
}
