package app.geom.patch;

import f.d.a.b.i_2;
import f.d.a.b.m;
import f.d.a.b.q;
import f.d.a.b.x;

/**
 * Base class for height fields: prepare fixes the geometry, then profiles and paths define how the
 * caller splits the polygon into patches.
 */
public abstract class DistanceField {

	protected m solver = new m();
	protected q[] profiles = new q[0];
	/**
	 * Stays null until prepare runs.
	 */
	protected x[] paths;
	protected float scale;
	protected boolean inverted;

	protected DistanceField(float scale, boolean inverted) {
		this.scale = scale;
		this.inverted = inverted;
	}

	public abstract void prepare(i_2 geometry);

	/**
	 * Overwrites each vertex's z with the sampled height, changing the geometry in place.
	 */
	public void applyTo(i_2 geometry) {
		for (f.d.a.b.a vertex : geometry.J()) {
			double h = sample(vertex.e, vertex.f_4);
			vertex.g = h;
		}
	}

	public abstract double sample(double x, double y);

	public boolean isInverted() {
		return inverted;
	}

	public q[] getProfiles() {
		return profiles;
	}

	public x[] getPaths() {
		return paths;
	}

	public float getScale() {
		return scale;
	}
}
