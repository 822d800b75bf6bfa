/*
 * Abstract height field over the plane: a subclass's prepare builds profile lines and path
 * polygons from a geometry, sample gives a height at any x,y, and applyTo writes that height into
 * the z of each coordinate getCoordinates returns.
 */
package app.geom.patch;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

public abstract class DistanceField {

	protected GeometryFactory geometryFactory = new GeometryFactory();
	protected LineString[] profiles = new LineString[0];
	/**
	 * paths has no default, so getPaths returns null until a subclass's prepare assigns it, while
	 * profiles starts as an empty array.
	 */
	protected Polygon[] paths;
	protected float scale;
	protected boolean inverted;

	protected DistanceField(float scale, boolean inverted) {
		this.scale = scale;
		this.inverted = inverted;
	}

	public abstract void prepare(Geometry geometry);

	public void applyTo(Geometry geometry) {
		for (Coordinate vertex : geometry.getCoordinates()) {
			vertex.z = sample(vertex.x, vertex.y);
		}
	}

	public abstract double sample(double x, double y);

	public boolean isInverted() {
		return inverted;
	}

	public LineString[] getProfiles() {
		return profiles;
	}

	public Polygon[] getPaths() {
		return paths;
	}

	public float getScale() {
		return scale;
	}
}
