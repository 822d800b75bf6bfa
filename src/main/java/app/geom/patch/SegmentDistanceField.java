package app.geom.patch;

import app.geometry.Vector2D;
import f.d.a.b.i_2;
import f.d.a.b.q;
import f.d.a.b.r;
import f.d.a.b.w;
import f.d.a.b.x;

/**
 * Height field over a quadrilateral: it is linear across the two end triangles and tapers toward
 * the center axis elsewhere.
 */
public class SegmentDistanceField extends DistanceField {

	private Vector2D pointA, pointB, pointC, pointD;
	private Vector2D dirAB, dirCD;
	private double lengthAB, halfLength, halfWidth;
	private Vector2D center, centerLeft, axis;
	private double axisLength;

	private x firstPath, secondPath;

	public SegmentDistanceField(float scale, boolean inverted) {
		super(scale, inverted);
	}

	@Override
	public void prepare(i_2 geometry) {
		// Expects at least four vertices, taken as the corners of a rectangle in order.
		f.d.a.b.a[] vertices = geometry.J();
		pointA = new Vector2D(vertices[0].e, vertices[0].f_4);
		pointB = new Vector2D(vertices[1].e, vertices[1].f_4);
		pointC = new Vector2D(vertices[2].e, vertices[2].f_4);
		pointD = new Vector2D(vertices[3].e, vertices[3].f_4);
		double ab = pointA.distanceTo(pointB);
		// This is edge BC, the side adjacent to AB.
		double cd = pointB.distanceTo(pointC);

		// Match orientation
		if (ab > cd && inverted || ab < cd && !inverted) {
			Vector2D t = pointD;
			pointD = pointC;
			pointC = pointB;
			pointB = pointA;
			pointA = t;
			
			double td = ab;
			ab = cd;
			cd = td;
		}

		// Determine directions
		dirAB = pointB.subtract(pointA);
		dirCD = pointD.subtract(pointC);
		lengthAB = ab;
		
		// Determine center
		Vector2D cb = pointA.lerp(pointB, 0.5f);
		Vector2D cc = pointC.lerp(pointD, 0.5f);
		Vector2D cs = cb.lerp(cc, 0.5f);
		// Center and centerLeft sit 1% either side of the midpoint along the midline, so the axis
		// has a non-zero length.
		center = cs.lerp(cb, 0.01f);
		centerLeft = cs.lerp(cc, 0.01f);
		axis = centerLeft.subtract(center);
		axisLength = center.distanceTo(centerLeft);
		
		// With AB and CD as the long sides, (cd - axisLength) / 2 normalizes distances in the end
		// triangles to about 0..1.
		halfWidth = (cd - axisLength) / 2;
		halfLength = ab / 2;

		// Find profiles
		profiles = new q[4];
		profiles[0] = new q(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointA.x, pointA.y)}), solver);
		profiles[1] = new q(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointB.x, pointB.y)}), solver);
		profiles[2] = new q(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointC.x, pointC.y)}), solver);
		profiles[3] = new q(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointD.x, pointD.y)}), solver);

		// Find paths
		paths = new x[4];
		paths[0] = new x(new r(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(pointA.x, pointA.y), new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointD.x, pointD.y), new f.d.a.b.a(pointA.x, pointA.y)}), solver), null, solver);
		paths[1] = new x(new r(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointB.x, pointB.y), new f.d.a.b.a(pointC.x, pointC.y), new f.d.a.b.a(cs.x, cs.y)}), solver), null, solver);
		paths[2] = new x(new r(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(pointA.x, pointA.y), new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointB.x, pointB.y), new f.d.a.b.a(pointA.x, pointA.y)}), solver), null, solver);
		firstPath = (x) paths[2].clone();
		paths[3] = new x(new r(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(pointC.x, pointC.y), new f.d.a.b.a(cs.x, cs.y), new f.d.a.b.a(pointD.x, pointD.y), new f.d.a.b.a(pointC.x, pointC.y)}), solver), null, solver);
		secondPath = (x) paths[3].clone();
	}

	@Override
	public double sample(double x, double y) {
		double d;
		w point = new w(new f.d.a.b.a0.a(new f.d.a.b.a[] {new f.d.a.b.a(x, y)}), solver);
		// Find our path
		Vector2D a, ab;
		// Each end distance is the perpendicular distance to edge AB or CD, computed as the cross
		// product divided by the edge length.
		if (firstPath.q(point)) {
			a = pointA;
			ab = dirAB;
			// Find distance
			d = x - a.x;
			d = Math.abs(d * ab.y - (y - a.y) * ab.x);
			d /= lengthAB;
			d /= halfWidth;
		} else if (secondPath.q(point)) {
			a = pointC;
			ab = dirCD;
			// Find distance
			d = x - a.x;
			d = Math.abs(d * ab.y - (y - a.y) * ab.x);
			d /= lengthAB;
			d /= halfWidth;
		} else {
			// Compute distance to axis
			d = x - center.x;
			d = Math.abs(d * axis.y - (y - center.y) * axis.x);
			d /= axisLength;
			d /= halfLength;
			// Inverted so the value is 1 on the axis and falls off toward the sides.
			d = 1.0 - d;
		}
		return d * scale;
	}

}
