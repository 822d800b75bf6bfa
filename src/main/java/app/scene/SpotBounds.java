/*
 * Visibility test against a box plus a cone from origin along direction with half-width angle.
 */
package app.scene;

import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.Frustum;

public class SpotBounds {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;
    public final Point3D origin;
    public final Vector3D direction;
    public final float angle;

    public SpotBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Point3D origin, Vector3D direction, float angle) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.origin = origin;
        this.direction = direction;
        this.angle = angle;
    }

    /**
     * The frustum test runs first; a point then passes unless it lies outside the cone.
     */
    public boolean isVisibleFrom(Frustum frustum, Point3D point) {
        // OUTSIDE from classifyBox means the box lies wholly outside the frustum, so the cone
        // test is skipped.
        if (frustum.classifyBox(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ) == Frustum.OUTSIDE) {
            return false;
        }
        double dirX = this.origin.x - point.x;
        double dirY = this.origin.y - point.y;
        double dirZ = this.origin.z - point.z;
        double length = Math.sqrt((dirX * dirX) + (dirY * dirY) + (dirZ * dirZ));
        // This compares against cos(angle + π/2), which is −sin(angle): with angle 0, any point on
        // the far side of the plane through origin fails. A point at origin gives length 0 and a
        // NaN cosine, and NaN never compares below, so it passes.
        double cosT = -((dirX * direction.x) + (dirY * direction.y) + (dirZ * direction.z)) / length;
        // Only cones narrower than a half-turn can exclude the point
        if (angle < 1.5707963267948966d) {
            if (cosT < Math.cos(angle + 1.5707963267948966d)) {
                return false;
            }
        }
        return true;
    }
}
