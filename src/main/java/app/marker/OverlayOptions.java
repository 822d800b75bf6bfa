package app.marker;

import app.geometry.OverlayImage;

public class OverlayOptions extends BaseOptions {
	/**
	 * Shape icon properties.
	 */
	public OverlayImage overlayImage;
	public GroupOptions group;


	public OverlayOptions(BaseOptionsBuilder<?> builder) {
		// The colour comes from the builder.
		super(builder);
	}
}
