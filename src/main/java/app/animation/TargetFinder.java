package app.animation;

import app.geometry.Camera2;
import app.overlay.AbstractOverlay;
import projection.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Places markers and labels on screen without overlap. Each overlay covers a box around its
 * projected point, sized as the billboard renderers draw it (its width over the camera's pixel
 * scale, seen at its depth); an overlay is placed only where its box meets no box placed before
 * in the same pass.
 */
public class TargetFinder {

    private Camera2 camera;
    /** Boxes placed in this pass, as {minX, minY, maxX, maxY} on the view plane at distance 1. */
    private final List<double[]> placed = new ArrayList<>();

    public TargetFinder(Projection projection) {
    }

    /** The camera of the next pass. */
    public void setCamera(Camera2 camera) {
        this.camera = camera;
    }

    /** Forgets every placed box, so a new pass starts with an empty screen. */
    public void release() {
        placed.clear();
    }

    /**
     * Whether the overlay's box is clear of every placed one; when it is and reserve is set, its
     * box is placed too. Overlays without options at this zoom, or behind the camera, are never
     * clear.
     */
    public boolean placeIfClear(AbstractOverlay overlay, boolean reserve) {
        // Only the pass's placed boxes are compared, so release() must run between passes.
        double[] box = box(overlay);
        if (box == null) {
            return false;
        }
        for (double[] other : placed) {
            // Uses strict comparisons: boxes that only touch are clear.
            if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
                return false;
            }
        }
        // Without reserve this only tests, which lets a caller check before committing.
        if (reserve) {
            placed.add(box);
        }
        return true;
    }

    /** Places the overlay where it is clear; returns whether it was placed. */
    public boolean place(AbstractOverlay overlay) {
        return placeIfClear(overlay, true);
    }

    private double[] box(AbstractOverlay overlay) {
        AbstractOverlay.RenderState state = overlay.getState();
        // With no camera set, no overlay is ever clear.
        if (state == null || camera == null) {
            return null;
        }
        if (state.options == null) {
            return null;
        }
        double[] m = camera.viewMatrix;
        double x = state.point.x, y = state.point.y, z = state.point.z;
        // The view matrix is column-major, so the rows of the view transform are read across m[r],
        // m[4 + r], m[8 + r] and m[12 + r].
        double vx = m[0] * x + m[4] * y + m[8] * z + m[12];
        double vy = m[1] * x + m[5] * y + m[9] * z + m[13];
        // The camera looks down -z, so a positive depth is in front of it.
        double depth = -(m[2] * x + m[6] * y + m[10] * z + m[14]);
        if (depth <= 0) {
            return null;
        }
        // For example, a 64 px wide overlay at pixelScale 4 and depth 2 gets half width 64 / 4 / 2
        // / 2 = 4.
        double halfWidth = state.getPixelWidth() / camera.pixelScale / 2 / depth;
        double halfHeight = state.getPixelHeight() / camera.pixelScale / 2 / depth;
        // Dividing by depth puts the centre on the plane at distance 1, where every box is
        // compared.
        double cx = vx / depth, cy = vy / depth;
        return new double[] { cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight };
    }
}
