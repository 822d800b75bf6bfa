package app.marker;

import app.geometry.OverlayImage;

public class LabelOptions extends BaseOptions {
	/**
	 * Label properties.
	 */
	public OverlayImage labelImage;
	public float labelSize;

	public LabelOptions(BaseOptionsBuilder<?> builder) {
		// The colour comes from the builder.
		super(builder);
	}
}
