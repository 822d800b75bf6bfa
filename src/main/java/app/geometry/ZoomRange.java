package app.geometry;

/**
 * A range of zoom (or tilt) values from min to max.
 */
public class ZoomRange {

	public final float min;
	public final float max;

	/**
	 * Neither ordered nor clamped: a min above max is kept as given.
	 */
	public ZoomRange(float min, float max) {
		this.min = min;
		this.max = max;
	}
}
