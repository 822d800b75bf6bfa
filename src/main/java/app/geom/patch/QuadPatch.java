package app.geom.patch;

import app.geometry.Vector2D;
import f.d.a.b.a;
import f.d.a.b.i_2;
import f.d.a.b.q;
import f.d.a.b.r;
import f.d.a.b.w;
import f.d.a.b.x;

public class QuadPatch extends DistanceField {

  private Vector2D pointA, pointB, pointC, pointD;
  private Vector2D centre, apex, dirAB, dirCD, normal;
  private double baseLength, centreToApex, halfBase, halfHeight;
  private x leftCurve, rightCurve;

  public QuadPatch(float scale, boolean inverted) {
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

    // Same rotation as TriPatch; the lengths are swapped too, because baseLength and halfHeight
    // are read from them below.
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
    baseLength = lengthA;

    // Place the centre and apex on the axis
    // between the edge midpoints.

    Vector2D midAB = pointA.lerp(pointB, 0.5f);
    Vector2D midCD = pointC.lerp(pointD, 0.5f);
    Vector2D middle = midAB.lerp(midCD, 0.5f);

    // Centre and apex sit a quarter of the way in from each end of the axis, leaving curved caps
    // beyond them.
    centre = middle.lerp(midAB, 0.5f);
    apex = middle.lerp(midCD, 0.5f);

    normal = apex.subtract(centre);

    centreToApex = centre.distanceTo(apex);
    // Each cap spans half of what remains of the long side once the centre-to-apex span is
    // removed.
    halfHeight = (lengthB - centreToApex) / 2.0;
    halfBase = baseLength / 2.0;

    // One axis line plus four spokes joining the centre and apex to the corners.
    profiles = new q[5];

    a[] verts2 = new a[] {
        new a(centre.x, centre.y), new a(apex.x, apex.y)
    };

    profiles[0] = new q(new f.d.a.b.a0.a(verts2), solver);

    // Lines from the centre and apex to the corners.

    a[] verts3 = new a[] {
        new a(centre.x, centre.y), new a(pointA.x, pointA.y)
    };

    profiles[1] = new q(new f.d.a.b.a0.a(verts3), solver);

    a[] verts4 = new a[] {
        new a(centre.x, centre.y), new a(pointB.x, pointB.y)
    };

    profiles[2] = new q(new f.d.a.b.a0.a(verts4), solver);

    a[] verts5 = new a[] {
        new a(apex.x, apex.y), new a(pointC.x, pointC.y)
    };

    profiles[3] = new q(new f.d.a.b.a0.a(verts5), solver);

    a[] verts6 = new a[] {
        new a(apex.x, apex.y), new a(pointD.x, pointD.y)
    };

    profiles[4] = new q(new f.d.a.b.a0.a(verts6), solver);

    paths = new x[4];

    a[] verts7 = new a[] {
        new a(pointA.x, pointA.y), new a(centre.x, centre.y),
        new a(apex.x, apex.y), new a(pointD.x, pointD.y),
        null
    };
    // Close the ring with a copy of the first vertex.
    verts7[4] = new a(verts7[0]);

    paths[0] =
        new x(new r(new f.d.a.b.a0.a(verts7), solver), null, solver);


    a[] verts8 = new a[] {
        new a(centre.x, centre.y), new a(pointB.x, pointB.y),
        new a(pointC.x, pointC.y), new a(apex.x, apex.y),
        null
    };
    verts8[4] = new a(verts8[0]);

    paths[1] =
        new x(new r(new f.d.a.b.a0.a(verts8), solver), null, solver);

    // Left curve.
    a[] verts9 = new a[] {
        new a(pointA.x, pointA.y), new a(centre.x, centre.y),
        new a(pointB.x, pointB.y), null
    };
    verts9[3] = new a(verts9[0]);

    paths[2] =
        new x(new r(new f.d.a.b.a0.a(verts9), solver), null, solver);
    // Cloned so that sample tests against its own copies rather than the shared paths array.
    leftCurve = (x) paths[2].clone();

    // Right curve.
    a[] verts10 = new a[] {
        new a(pointC.x, pointC.y), new a(apex.x, apex.y),
        new a(pointD.x, pointD.y), null
    };
    verts10[3] = new a(verts10[0]);

    paths[3] =
        new x(new r(new f.d.a.b.a0.a(verts10), solver), null, solver);
    rightCurve = (x) paths[3].clone();
  }

  @Override
  public double sample(double x, double y) {

    w point = new w(new f.d.a.b.a0.a(new a[] {new a(x, y)}), solver);

    Vector2D origin, direction;

    // Close to edge?
    if (leftCurve.q(point)) {
      origin = pointA;
      direction = dirAB;
    } else if (rightCurve.q(point)) {
      origin = pointC;
      direction = dirCD;
    } else {
      // Axis distance normalised by halfBase: scale on the axis, falling to zero at distance
      // halfBase.
      return scale *
             (1.0 - Math.abs((x - centre.x) * normal.y -
                             (y - centre.y) * normal.x) /
                        centreToApex / halfBase);
    }

    // Distance from the short edge through origin, divided by baseLength because direction is not
    // normalised, then scaled by halfHeight, so the value is zero at the edge and grows inward.
    return scale *
           (Math.abs((x - origin.x) * direction.y -
                     (y - origin.y) * direction.x) /
            baseLength / halfHeight);
  }

}
