/*
 * Height field over a four-cornered shape such as the rectangle ExtrudedPolygon passes in. prepare
 * orders the corners so AB is the longer side, or the shorter one when inverted, and splits the
 * shape at its middle into four triangles (paths) and four spokes to the corners (profiles).
 * sample gives, times scale, the normalized distance to AB or CD inside the two triangles on those
 * sides, and elsewhere one minus the normalized distance to a short axis through the middle.
 */
package app.geom.patch;

import app.geometry.Vector2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;

public class SegmentDistanceField extends DistanceField {

	private Vector2D pointA, pointB, pointC, pointD;
	private Vector2D dirAB, dirCD;
	private double lengthAB, halfLength, halfWidth;
	private Vector2D center, centerLeft, axis;
	private double axisLength;

	/**
	 * Copies of the AB and CD triangles; sample tests only these, so points in the other two
	 * triangles use the axis branch.
	 */
	private Polygon firstPath, secondPath;

	public SegmentDistanceField(float scale, boolean inverted) {
		super(scale, inverted);
	}

	@Override
	public void prepare(Geometry geometry) {
		// At least four coordinates are needed, and the first four are taken as corners in ring
		// order.
		Coordinate[] vertices = geometry.getCoordinates();
		pointA = new Vector2D(vertices[0].x, vertices[0].y);
		pointB = new Vector2D(vertices[1].x, vertices[1].y);
		pointC = new Vector2D(vertices[2].x, vertices[2].y);
		pointD = new Vector2D(vertices[3].x, vertices[3].y);
		double lengthA = pointA.distanceTo(pointB);
		double lengthB = pointB.distanceTo(pointC);

		// Match orientation
		if (lengthA > lengthB && inverted || lengthA < lengthB && !inverted) {
			Vector2D tempPoint = pointD;
			pointD = pointC;
			pointC = pointB;
			pointB = pointA;
			pointA = tempPoint;
			
			double tempLength = lengthA;
			lengthA = lengthB;
			lengthB = tempLength;
		}

		// Determine directions
		dirAB = pointB.subtract(pointA);
		dirCD = pointD.subtract(pointC);
		lengthAB = lengthA;
		
		// Determine center
		Vector2D midAB = pointA.lerp(pointB, 0.5f);
		Vector2D midCD = pointC.lerp(pointD, 0.5f);
		Vector2D middle = midAB.lerp(midCD, 0.5f);
		// center and centerLeft lie 1% of the way from the middle toward midAB and midCD, so the
		// axis is 1% of lengthB long: lengthB 10 gives axisLength 0.1 and halfWidth 4.95.
		center = middle.lerp(midAB, 0.01f);
		centerLeft = middle.lerp(midCD, 0.01f);
		axis = centerLeft.subtract(center);
		axisLength = center.distanceTo(centerLeft);
		
		// With AB and CD as the long sides, (lengthB - axisLength) / 2 normalizes distances in the end
		// triangles to about 0..1.
		halfWidth = (lengthB - axisLength) / 2;
		halfLength = lengthA / 2;

		// Find profiles
		profiles = new LineString[4];
		// Four spokes run from the middle to the corners.
		profiles[0] = new LineString(new CoordinateArraySequence(new Coordinate[] {new Coordinate(middle.x, middle.y), new Coordinate(pointA.x, pointA.y)}), geometryFactory);
		profiles[1] = new LineString(new CoordinateArraySequence(new Coordinate[] {new Coordinate(middle.x, middle.y), new Coordinate(pointB.x, pointB.y)}), geometryFactory);
		profiles[2] = new LineString(new CoordinateArraySequence(new Coordinate[] {new Coordinate(middle.x, middle.y), new Coordinate(pointC.x, pointC.y)}), geometryFactory);
		profiles[3] = new LineString(new CoordinateArraySequence(new Coordinate[] {new Coordinate(middle.x, middle.y), new Coordinate(pointD.x, pointD.y)}), geometryFactory);

		// Find paths
		paths = new Polygon[4];
		// The four triangles share the middle: A-middle-D, middle-B-C, A-middle-B and C-middle-D.
		paths[0] = new Polygon(new LinearRing(new CoordinateArraySequence(new Coordinate[] {new Coordinate(pointA.x, pointA.y), new Coordinate(middle.x, middle.y), new Coordinate(pointD.x, pointD.y), new Coordinate(pointA.x, pointA.y)}), geometryFactory), null, geometryFactory);
		paths[1] = new Polygon(new LinearRing(new CoordinateArraySequence(new Coordinate[] {new Coordinate(middle.x, middle.y), new Coordinate(pointB.x, pointB.y), new Coordinate(pointC.x, pointC.y), new Coordinate(middle.x, middle.y)}), geometryFactory), null, geometryFactory);
		paths[2] = new Polygon(new LinearRing(new CoordinateArraySequence(new Coordinate[] {new Coordinate(pointA.x, pointA.y), new Coordinate(middle.x, middle.y), new Coordinate(pointB.x, pointB.y), new Coordinate(pointA.x, pointA.y)}), geometryFactory), null, geometryFactory);
		firstPath = (Polygon) paths[2].clone();
		paths[3] = new Polygon(new LinearRing(new CoordinateArraySequence(new Coordinate[] {new Coordinate(pointC.x, pointC.y), new Coordinate(middle.x, middle.y), new Coordinate(pointD.x, pointD.y), new Coordinate(pointC.x, pointC.y)}), geometryFactory), null, geometryFactory);
		secondPath = (Polygon) paths[3].clone();
	}

	@Override
	public double sample(double x, double y) {
		double d;
		Point point = new Point(new CoordinateArraySequence(new Coordinate[] {new Coordinate(x, y)}), geometryFactory);
		// Find our path
		Vector2D a, ab;
		// covers counts the boundary, so a point on a shared spoke goes to the first matching
		// branch.
		if (firstPath.covers(point)) {
			a = pointA;
			ab = dirAB;
			// Find distance
			d = x - a.x;
			// The cross product over lengthAB is the perpendicular distance to line AB; with AB 10
			// and lengthB 4, halfWidth is 1.98 and a point 1 unit from AB gives about 0.505.
			d = Math.abs(d * ab.y - (y - a.y) * ab.x);
			d /= lengthAB;
			d /= halfWidth;
		} else if (secondPath.covers(point)) {
			a = pointC;
			ab = dirCD;
			// Find distance
			d = x - a.x;
			d = Math.abs(d * ab.y - (y - a.y) * ab.x);
			// lengthAB also serves as the length of CD, which is equal in a rectangle.
			d /= lengthAB;
			d /= halfWidth;
		} else {
			// Compute distance to axis
			d = x - center.x;
			d = Math.abs(d * axis.y - (y - center.y) * axis.x);
			d /= axisLength;
			d /= halfLength;
			// The axis runs from the AB side toward CD, so this is 1 on its line and 0 at half of
			// AB away: with AB 10, a point 2 units away gives 1 - 2/5 = 0.6.
			d = 1.0 - d;
		}
		return d * scale;
	}

}
