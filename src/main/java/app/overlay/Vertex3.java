package app.overlay;

import app.geometry.Point3D;

/**
 * A vertex with its position and two float axes of the local frame at that point.
 */
public class Vertex3 {
	// position
	public final double x, y, z;
	// first two columns of the local frame
	public final float ux, uy, uz;
	public final float vx, vy, vz;

	public Vertex3(Point3D pos, double[] localFrame) {
		x = pos.x;
		y = pos.y;
		z = pos.z;
		// populate all the 6 values we need
		ux = (float) localFrame[0];
		uy = (float) localFrame[1];
		uz = (float) localFrame[2];
		// Indices 4 to 6 hold the second column, as columns are stored four doubles apart.
		vx = (float) localFrame[4];
		vy = (float) localFrame[5];
		vz = (float) localFrame[6];
	}

}
