package app.graphics;

/**
 * The six clip planes of a view, taken from projection x model-view (column-major OpenGL
 * matrices), for culling boxes.
 */
public class Frustum {

	/** Box wholly outside. */
	public static final int OUTSIDE = 0;
	/** Box crossing a plane. */
	public static final int INTERSECTS = 1;
	/** Box wholly inside. */
	public static final int INSIDE = 2;

	/** a, b, c, d for each plane; a point p is inside a plane when a*x + b*y + c*z + d >= 0. */
	private final double[] planes = new double[24];

	public Frustum(float[] projection, double[] modelView) {
		double[] p = new double[16];
		for (int i = 0; i < 16; i++) {
			p[i] = projection[i];
		}
		double[] m = new double[16];
		// Combined = projection x modelView, so the planes are in the model-view's input space.
		ArrayUtils.multiplyMatrices(m, 0, p, 0, modelView, 0);
		// Rows of the combined matrix: row r is m[r], m[4 + r], m[8 + r], m[12 + r].
		for (int i = 0; i < 6; i++) {
			// Planes 0 and 1 come from the x row, 2 and 3 from y, and 4 and 5 from z. Each is row
			// 3 plus or minus that row: for example, w + x >= 0 keeps clip x >= -w.
			int row = i / 2;
			double sign = (i % 2 == 0) ? 1 : -1;
			for (int c = 0; c < 4; c++) {
				// m[c * 4 + 3] is row 3, column c. The planes are not normalised; classifyBox only
				// needs the sign.
				planes[i * 4 + c] = m[c * 4 + 3] + sign * m[c * 4 + row];
			}
		}
	}

	/**
	 * Returns OUTSIDE when the box lies wholly outside one plane, INSIDE when it lies inside all of
	 * them, else INTERSECTS.
	 */
	public int classifyBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		int result = INSIDE;
		for (int i = 0; i < 24; i += 4) {
			double a = planes[i], b = planes[i + 1], c = planes[i + 2], d = planes[i + 3];
			// the box corner farthest along the plane normal, and the nearest one
			double far = a * (a >= 0 ? maxX : minX) + b * (b >= 0 ? maxY : minY) + c * (c >= 0 ? maxZ : minZ) + d;
			if (far < 0) {
				return OUTSIDE;
			}
			// The nearest corner behind the plane means the box crosses it.
			double near = a * (a >= 0 ? minX : maxX) + b * (b >= 0 ? minY : maxY) + c * (c >= 0 ? minZ : maxZ) + d;
			if (near < 0) {
				result = INTERSECTS;
			}
		}
		return result;
	}

	/**
	 * Whether the segment from a to b, widened by margin, reaches into the view. The ends are
	 * trimmed in place to the part inside.
	 */
	public boolean overlaps(double[] a, double[] b, float margin) {
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 24; i += 4) {
			double pa = planes[i], pb = planes[i + 1], pc = planes[i + 2];
			// Scaling by the normal's length makes the margin a world distance, as the planes are
			// not normalised.
			double slack = planes[i + 3] + margin * Math.sqrt(pa * pa + pb * pb + pc * pc);
			double da = pa * a[0] + pb * a[1] + pc * a[2] + slack;
			double db = pa * b[0] + pb * b[1] + pc * b[2] + slack;
			if (da < 0 && db < 0) {
				return false;
			}
			if (da < 0) {
				// The fraction where the signed distance crosses zero. For example, da = -1 and db
				// = 3 give 0.25.
				t0 = Math.max(t0, da / (da - db));
			} else if (db < 0) {
				t1 = Math.min(t1, da / (da - db));
			}
		}
		// Each plane keeps a different part of the segment, and the parts do not meet.
		if (t0 > t1) {
			return false;
		}
		// a is copied first, because it is overwritten before b is computed from it.
		double[] start = a.clone();
		for (int k = 0; k < 3; k++) {
			a[k] = start[k] + (b[k] - start[k]) * t0;
			b[k] = start[k] + (b[k] - start[k]) * t1;
		}
		return true;
	}
}
