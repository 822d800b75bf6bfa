package app.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the outline points of a feature, from which a Geometry is built.
 */
public class MeshBuilder {

	/**
	 * Package-private, so Geometry reads the list directly. The order of addPoint calls is the
	 * outline order.
	 */
	final List<Point2D> points = new ArrayList<Point2D>();

	public void addPoint(double x, double y) {
		points.add(new Point2D(x, y));
	}
}
