package app.geometry;

/**
 * Mutable x, y, z holder: the out-parameter of the projections and a scratch point or vector.
 */
public class Vec2 {

	public double x;
	public double y;
	public double z;

	public Vec2() {
	}

	public Vec2(double x, double y, double z) {
		set(x, y, z);
	}

	/**
	 * Leaves z as it was, so a reused holder keeps its old height.
	 */
	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
