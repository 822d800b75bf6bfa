package app.geometry;

/**
 * Extent of a feature in map units: its bounding box and, for an outline, its points (the mesh;
 * null for a point or a plain box).
 */
public class Geometry {

	public final double minX;
	public final double maxX;
	public final double minY;
	public final double maxY;
	public final Point2D[] mesh;

	/** A point. */
	public Geometry(double x, double y) {
		// A point is a box of zero size, whose corners all coincide.
		this(x, x, y, y);
	}

	public Geometry(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		mesh = null;
	}

	public Geometry(Point2D[] points) {
		// With no points the minimum stays at +infinity and the maximum at -infinity, so the box
		// contains no point and meets no finite box.
		double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
		double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
		for (Point2D p : points) {
			x0 = Math.min(x0, p.x);
			x1 = Math.max(x1, p.x);
			y0 = Math.min(y0, p.y);
			y1 = Math.max(y1, p.y);
		}
		minX = x0;
		maxX = x1;
		minY = y0;
		maxY = y1;
		// The caller's array is kept as is, so later changes to it show in the mesh but not in the
		// box.
		mesh = points;
	}

	public Geometry(MeshBuilder builder) {
		// The points are copied into a new array in the order they were added.
		this(builder.points.toArray(new Point2D[0]));
	}

	/** The outline, or the corners of the box when there is none. */
	public Point2D[] getPoints() {
		if (mesh != null) {
			return mesh;
		}
		// Builds a new array each call: the min corner first, then counterclockwise with y up.
		return new Point2D[] { new Point2D(minX, minY), new Point2D(maxX, minY), new Point2D(maxX, maxY), new Point2D(minX, maxY) };
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}

	/** Whether the other box lies wholly inside this one. */
	public boolean contains(Geometry g) {
		return g.minX >= minX && g.maxX <= maxX && g.minY >= minY && g.maxY <= maxY;
	}

	/** Whether the point lies in the box (its edge counts). */
	public boolean contains(Point2D p) {
		return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
	}

	/** Whether the two boxes overlap (touching counts). */
	public boolean intersects(Geometry g) {
		// Touching edges count, unlike TargetFinder, where they do not.
		return g.minX <= maxX && g.maxX >= minX && g.minY <= maxY && g.maxY >= minY;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Geometry)) {
			return false;
		}
		Geometry g = (Geometry) o;
		// Two boxes without a mesh compare equal, since Arrays.equals treats both null as equal.
		// The hash uses only the box, which equal geometries share.
		return g.minX == minX && g.maxX == maxX && g.minY == minY && g.maxY == maxY && java.util.Arrays.equals(g.mesh, mesh);
	}

	@Override
	public int hashCode() {
		return Double.valueOf(minX + 3 * maxX + 7 * minY + 13 * maxY).hashCode();
	}
}
