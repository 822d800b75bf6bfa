package app.geometry;

import app.graphics.ArrayUtils;
import app.graphics.Frustum;

/**
 * Snapshot of the camera for one frame: where it stands, what it looks at, its matrices (view as
 * double[16], projection as float[16], both column-major) and its heading, tilt and zoom.
 */
public class Camera2 {

	public final Point3D position;
	public final Point3D target;
	public final Vector3D up;
	/** Unit vector from the position towards the target. */
	public final Vector3D direction;
	public final double[] viewMatrix;
	public final float[] projectionMatrix;
	/** projection x view. */
	public final double[] viewProjection;
	public final float bearing;
	public final float tilt;
	public final float zoom;
	/** Scale of one pixel in world units relative to zoom 0: 2^zoom. */
	public final float pixelScale;
	/** The view volume, for culling. */
	public final Frustum frustum;
	public final float near;
	public final float far;

	public Camera2(Point3D position, Point3D target, Vector3D up, double[] viewMatrix, float[] projectionMatrix,
			float bearing, float tilt, float zoom, float near, float far) {
		this.position = position;
		this.target = target;
		this.up = up;
		// Built from the position and target given, before the matrices are copied.
		this.direction = new Vector3D(position, target).normalized();
		// The matrices are copied, so later changes to the caller's arrays leave this snapshot
		// unchanged.
		this.viewMatrix = viewMatrix.clone();
		this.projectionMatrix = projectionMatrix.clone();
		this.bearing = bearing;
		this.tilt = tilt;
		this.zoom = zoom;
		// For example, zoom 3 gives 8 and zoom 0.5 gives about 1.414.
		this.pixelScale = (float) Math.pow(2, zoom);
		this.near = near;
		this.far = far;
		// The projection is widened to double, so the product is computed in the same precision as
		// the view.
		double[] proj = new double[16];
		for (int i = 0; i < 16; i++) {
			proj[i] = projectionMatrix[i];
		}
		viewProjection = new double[16];
		// The order is projection first, then view: clip = P x V x point.
		ArrayUtils.multiplyMatrices(viewProjection, 0, proj, 0, this.viewMatrix, 0);
		frustum = new Frustum(this.projectionMatrix, this.viewMatrix);
	}
}
