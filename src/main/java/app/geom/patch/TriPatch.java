package app.geom.patch;

import app.geometry.Vector2D;
import f.d.a.b.a;
import f.d.a.b.i_2;
import f.d.a.b.q;
import f.d.a.b.r;
import f.d.a.b.x;

public class TriPatch extends DistanceField {

  private Vector2D pointA, pointB, pointC, pointD;
  private Vector2D midAB, midCD;
  private double spanLength, halfWidth;

  public TriPatch(float scale, boolean inverted) {
    super(scale, inverted);
  }

  @Override
  public void prepare(i_2 geom) {

    a[] verts = geom.J();

    pointA = new Vector2D(verts[0].e, verts[0].f_4);
    pointB = new Vector2D(verts[1].e, verts[1].f_4);
    pointC = new Vector2D(verts[2].e, verts[2].f_4);
    pointD = new Vector2D(verts[3].e, verts[3].f_4);

    // Flip geometry if needed to make sure width runs
    // perpendicular to primary axis.

    double lengthA = pointA.distanceTo(pointB);
    double lengthB = pointB.distanceTo(pointC);

    // Rotates the corner order by one when the AB versus BC length comparison disagrees with
    // inverted, so AB becomes the edge across the primary axis.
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

    spanLength = midAB.distanceTo(midCD);
    // After any rotation AB is the short side, so half its length is the distance from the axis to
    // a side edge.
    halfWidth = pointA.distanceTo(pointB) / 2.0;

    profiles = new q[1];

    a[] verts2 = new a[] {
        new a(midAB.x, midAB.y), new a(midCD.x, midCD.y)
    };

    profiles[0] = new q(new f.d.a.b.a0.a(verts2), solver);

    paths = new x[2];

    // The two rings split the patch along the axis into the A side and the B–C side.
    a[] verts3 = new a[] {
        new a(pointA.x, pointA.y), new a(midAB.x, midAB.y),
        new a(midCD.x, midCD.y), new a(pointD.x, pointD.y),
        null
    };
    // Close the ring with a copy of the first vertex.
    verts3[4] = new a(verts3[0]);

    paths[0] =
        new x(new r(new f.d.a.b.a0.a(verts3), solver), null, solver);


    a[] verts4 = new a[] {
        new a(midAB.x, midAB.y), new a(pointB.x, pointB.y),
        new a(pointC.x, pointC.y), new a(midCD.x, midCD.y),
        null
    };
    verts4[4] = new a(verts4[0]);

    paths[1] =
        new x(new r(new f.d.a.b.a0.a(verts4), solver), null, solver);
  }

  @Override
  public double sample(double x, double y) {
    // The cross product divided by spanLength is the perpendicular distance to the midAB–midCD
    // axis; for example halfWidth 2 and distance 1 give scale times 0.5, falling to zero at the
    // side edges.
    return scale * (1.0 - (Math.abs((x - midAB.x) * (midCD.y - midAB.y) -
                        (y - midAB.y) * (midCD.x - midAB.x)) /
                              spanLength) / halfWidth);

  }
}
