/*
 * Builds a scalar field that falls off linearly from a patch's central axis. prepare reads the
 * first four coordinates and rotates them on the inverted test, then keeps the AB and CD midpoints
 * that define the axis. It stores that axis as the single profile and the two halves on either
 * side of it as paths. sample needs prepare to have run and returns scale on the axis, zero at
 * half the AB length away, and negative values beyond.
 */
package app.geom.patch;

import app.geometry.Vector2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;

public class TriPatch extends DistanceField {

  private Vector2D pointA, pointB, pointC, pointD;
  private Vector2D midAB, midCD;
  private double spanLength, halfWidth;

  public TriPatch(float scale, boolean inverted) {
    super(scale, inverted);
  }

  @Override
  public void prepare(Geometry geom) {

    Coordinate[] verts = geom.getCoordinates();

    pointA = new Vector2D(verts[0].x, verts[0].y);
    pointB = new Vector2D(verts[1].x, verts[1].y);
    pointC = new Vector2D(verts[2].x, verts[2].y);
    pointD = new Vector2D(verts[3].x, verts[3].y);

    // Flip geometry if needed to make sure width runs
    // perpendicular to primary axis.

    double lengthA = pointA.distanceTo(pointB);
    double lengthB = pointB.distanceTo(pointC);

    // Same rotation test as the quad patch, but the lengths are not swapped, because halfWidth is
    // recomputed below from the rotated A and B.
    if (lengthA > lengthB && inverted || lengthA < lengthB &&
                                         (inverted == false)) {

      // Rearrange point order.

      Vector2D tempPoint = pointD;

      pointD = pointC;
      pointC = pointB;
      pointB = pointA;
      pointA = tempPoint;
    }

    midAB = pointA.lerp(pointB, 0.5f);
    midCD = pointC.lerp(pointD, 0.5f);

    // spanLength is the axis length; sample divides the cross product by it to get a perpendicular
    // distance.
    spanLength = midAB.distanceTo(midCD);
    halfWidth = pointA.distanceTo(pointB) / 2.0;

    profiles = new LineString[1];

    Coordinate[] verts2 = new Coordinate[] {
        new Coordinate(midAB.x, midAB.y), new Coordinate(midCD.x, midCD.y)
    };

    profiles[0] = new LineString(new CoordinateArraySequence(verts2), geometryFactory);

    paths = new Polygon[2];

    Coordinate[] verts3 = new Coordinate[] {
        new Coordinate(pointA.x, pointA.y), new Coordinate(midAB.x, midAB.y),
        new Coordinate(midCD.x, midCD.y), new Coordinate(pointD.x, pointD.y),
        null
    };
    // Close the ring with a copy of the first vertex.
    verts3[4] = new Coordinate(verts3[0]);

    paths[0] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts3), geometryFactory), null, geometryFactory);

    Coordinate[] verts4 = new Coordinate[] {
        new Coordinate(midAB.x, midAB.y), new Coordinate(pointB.x, pointB.y),
        new Coordinate(pointC.x, pointC.y), new Coordinate(midCD.x, midCD.y),
        null
    };
    verts4[4] = new Coordinate(verts4[0]);

    paths[1] =
        new Polygon(new LinearRing(new CoordinateArraySequence(verts4), geometryFactory), null, geometryFactory);
  }

  @Override
  public double sample(double x, double y) {
    // Example: with AB 4, halfWidth is 2, so a point 1 from the axis samples scale times 0.5, and
    // a point 3 away gives a negative value.
    return scale * (1.0 - (Math.abs((x - midAB.x) * (midCD.y - midAB.y) -
                        (y - midAB.y) * (midCD.x - midAB.x)) /
                              spanLength) / halfWidth);

  }
}
