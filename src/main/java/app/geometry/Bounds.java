package app.geometry;

/**
 * Axis-aligned rectangle in map units (y up), given as left, top, right, bottom.
 */
public class Bounds {

	public final double minX;
	public final double maxX;
	public final double minY;
	public final double maxY;

	/**
	 * The corners may come in either order. The fields are sorted, so width and height are not
	 * negative.
	 */
	public Bounds(double left, double top, double right, double bottom) {
		minX = Math.min(left, right);
		maxX = Math.max(left, right);
		minY = Math.min(top, bottom);
		maxY = Math.max(top, bottom);
	}

	public double width() {
		return maxX - minX;
	}

	public double height() {
		return maxY - minY;
	}
}
