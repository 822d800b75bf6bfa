/*
 * Builds a scalar field over a four-cornered patch. prepare reads the first four coordinates and
 * rotates the corner order when the inverted flag and the first two edge lengths call for it. It
 * then places a centre and an apex on the axis joining the AB and CD midpoints, fills profiles
 * with five segments and paths with four polygons, and keeps the two end triangles. sample needs
 * prepare to have run: inside an end triangle it measures from that end edge, and elsewhere it
 * measures from the axis, with both results multiplied by scale.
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

public class QuadPatch extends DistanceField {

  /**
   * Corners after any rotation in prepare; AB and CD are the end edges that sample measures from.
   */
  private Vector2D pointA, pointB, pointC, pointD;
  /**
   * normal runs from centre to apex, so its length equals centreToApex, which sample relies on.
   */
  private Vector2D centre, apex, dirAB, dirCD, normal;
  private double baseLength, centreToApex, halfBase, halfHeight;
  private Polygon leftCurve, rightCurve;

  public QuadPatch(float scale, boolean inverted) {
    super(scale, inverted);
  }

  @Override
  public void prepare(Geometry geom) {

    Coordinate[] verts = geom.getCoordinates();

    // Only the first four coordinates are read; a geometry with fewer throws
    // ArrayIndexOutOfBoundsException.
    pointA = new Vector2D(verts[0].x, verts[0].y);
    pointB = new Vector2D(verts[1].x, verts[1].y);
    pointC = new Vector2D(verts[2].x, verts[2].y);
    pointD = new Vector2D(verts[3].x, verts[3].y);

    // Flip geometry if needed to make sure width runs
    // perpendicular to primary axis.

    double lengthA = pointA.distanceTo(pointB);
    double lengthB = pointB.distanceTo(pointC);

    // Rotates when BC is longer than AB without inverted, or AB is longer with inverted; equal
    // lengths never rotate. Example: AB 4, BC 8, not inverted gives A=D, B=A, C=B, D=C and lengthA
    // 8.
    if (lengthA > lengthB && inverted || lengthA < lengthB &&
                                         (inverted == false)) {

      // Rearrange point order.

      Vector2D tempPoint = pointD;

      pointD = pointC;
      pointC = pointB;
      pointB = pointA;
      pointA = tempPoint;

      double tempLength = lengthA;
      lengthA = lengthB;
      lengthB = tempLength;
    }

    dirAB = pointB.subtract(pointA);
    dirCD = pointD.subtract(pointC);
    // After a rotation this is the old BC length, not one recomputed from the new A and B.
    baseLength = lengthA;

    // Place the centre and apex on the axis
    // between the edge midpoints.

    Vector2D midAB = pointA.lerp(pointB, 0.5f);
    Vector2D midCD = pointC.lerp(pointD, 0.5f);
    Vector2D middle = midAB.lerp(midCD, 0.5f);

    // Every lerp here uses 0.5, so centre sits a quarter of the axis in from midAB and apex a
    // quarter in from midCD, half the axis apart.
    centre = middle.lerp(midAB, 0.5f);
    apex = middle.lerp(midCD, 0.5f);

    normal = apex.subtract(centre);

    centreToApex = centre.distanceTo(apex);
    // Example: with lengthB 8 and an 8-long axis, centreToApex is 4 and halfHeight is 2, the
    // distance from AB to centre.
    halfHeight = (lengthB - centreToApex) / 2.0;
    halfBase = baseLength / 2.0;

    profiles = new LineString[5];

    Coordinate[] verts2 = new Coordinate[] {
        new Coordinate(centre.x, centre.y), new Coordinate(apex.x, apex.y)
    };

    profiles[0] = new LineString(new CoordinateArraySequence(verts2), geometryFactory);

    // Lines from the centre and apex to the corners.

    Coordinate[] verts3 = new Coordinate[] {
        new Coordinate(centre.x, centre.y), new Coordinate(pointA.x, pointA.y)
    };

    profiles[1] = new LineString(new CoordinateArraySequence(verts3), geometryFactory);

    Coordinate[] verts4 = new Coordinate[] {
        new Coordinate(centre.x, centre.y), new Coordinate(pointB.x, pointB.y)
    };

    profiles[2] = new LineString(new CoordinateArraySequence(verts4), geometryFactory);

    Coordinate[] verts5 = new Coordinate[] {
        new Coordinate(apex.x, apex.y), new Coordinate(pointC.x, pointC.y)
    };

    profiles[3] = new LineString(new CoordinateArraySequence(verts5), geometryFactory);

    Coordinate[] verts6 = new Coordinate[] {
        new Coordinate(apex.x, apex.y), new Coordinate(pointD.x, pointD.y)
    };

    profiles[4] = new LineString(new CoordinateArraySequence(verts6), geometryFactory);

    paths = new Polygon[4];

    Coordinate[] verts7 = new Coordinate[] {
        new Coordinate(pointA.x, pointA.y), new Coordinate(centre.x, centre.y),
        new Coordinate(apex.x, apex.y), new Coordinate(pointD.x, pointD.y),
        null
    };
    // Close the ring with a copy of the first vertex.
    verts7[4] = new Coordinate(verts7[0]);

    // paths[0] and paths[1] split the patch along the axis into its A-D side and B-C side, each
    // taking in part of an end triangle.
    paths[0] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts7), geometryFactory), null, geometryFactory);

    Coordinate[] verts8 = new Coordinate[] {
        new Coordinate(centre.x, centre.y), new Coordinate(pointB.x, pointB.y),
        new Coordinate(pointC.x, pointC.y), new Coordinate(apex.x, apex.y),
        null
    };
    verts8[4] = new Coordinate(verts8[0]);

    paths[1] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts8), geometryFactory), null, geometryFactory);

    // Left curve.
    Coordinate[] verts9 = new Coordinate[] {
        new Coordinate(pointA.x, pointA.y), new Coordinate(centre.x, centre.y),
        new Coordinate(pointB.x, pointB.y), null
    };
    verts9[3] = new Coordinate(verts9[0]);

    paths[2] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts9), geometryFactory), null, geometryFactory);
    // Copies of the end triangles that sample tests the point against.
    leftCurve = (Polygon) paths[2].clone();

    // Right curve.
    Coordinate[] verts10 = new Coordinate[] {
        new Coordinate(pointC.x, pointC.y), new Coordinate(apex.x, apex.y),
        new Coordinate(pointD.x, pointD.y), null
    };
    verts10[3] = new Coordinate(verts10[0]);

    paths[3] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts10), geometryFactory), null, geometryFactory);
    rightCurve = (Polygon) paths[3].clone();
  }

  @Override
  public double sample(double x, double y) {

    Point point = new Point(new CoordinateArraySequence(new Coordinate[] {new Coordinate(x, y)}), geometryFactory);

    Vector2D origin, direction;

    // Close to edge?
    if (leftCurve.covers(point)) {
      origin = pointA;
      direction = dirAB;
    } else if (rightCurve.covers(point)) {
      origin = pointC;
      direction = dirCD;
    } else {
      // The cross product with normal, divided by its length centreToApex, is the distance from
      // the axis line; dividing by halfBase gives scale on the axis and zero at halfBase away.
      return scale *
             (1.0 - Math.abs((x - centre.x) * normal.y -
                             (y - centre.y) * normal.x) /
                        centreToApex / halfBase);
    }

    // Divided by baseLength, the cross product is the distance from the end-edge line when that
    // edge is baseLength long; over halfHeight that gives zero on the edge. Example: centre lies 2
    // from AB with halfHeight 2, giving scale, the same as the axis branch there.
    return scale *
           (Math.abs((x - origin.x) * direction.y -
                     (y - origin.y) * direction.x) /
            baseLength / halfHeight);
  }

}
