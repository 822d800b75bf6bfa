package app.marker;

import app.geometry.OverlayImage;

public class LabelOptions extends BaseOptions {
	/**
	 * Label properties.
	 */
	public OverlayImage labelImage;
	public float labelOffset;

	protected LabelOptions() {
		// Passes no builder into the base constructor, which reads its style id.
		super(null);
	}
}
