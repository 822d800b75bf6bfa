package app.geometry;

/**
 * Immutable map or geographic point (x = longitude or easting, y = latitude or northing) with
 * an optional height z.
 */
public class Point2D {

	public final double x;
	public final double y;
	public final double z;

	public Point2D(double x, double y) {
		// A 2-D point has height 0.
		this(x, y, 0.0);
	}

	public Point2D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Takes z too, so a projected point keeps its height.
	 */
	public Point2D(Vec2 v) {
		this(v.x, v.y, v.z);
	}

	/** The coordinates as {x, y, z}. */
	public double[] toArray() {
		// A new array each call, so callers may change it freely.
		return new double[] { x, y, z };
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point2D)) {
			return false;
		}
		Point2D p = (Point2D) o;
		return p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		// For example, "(1.0, 2.0, 0.0)".
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
