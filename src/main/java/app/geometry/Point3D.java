/*
 * Holds an immutable world-space point; equality compares all three coordinates exactly, and the
 * hash mixes their bit patterns.
 */
package app.geometry;

/**
 * Immutable point in world space.
 */
public class Point3D {

	public final double x;
	public final double y;
	public final double z;

	public Point3D() {
		this(0.0, 0.0, 0.0);
	}

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D(Point3D p) {
		this(p.x, p.y, p.z);
	}

	public Point3D(Vec2 v) {
		this(v.x, v.y, v.z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point3D)) {
			return false;
		}
		Point3D p = (Point3D) o;
		// Uses exact ==, so 0.0 equals -0.0, and a coordinate that is NaN never compares equal.
		return p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		// Weights x by 31 and y by 17, then folds the long into an int by XORing its halves.
		long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
