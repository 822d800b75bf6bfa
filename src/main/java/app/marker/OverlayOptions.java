package app.marker;

import app.geometry.OverlayImage;

public class OverlayOptions extends BaseOptions {
	/**
	 * Shape icon properties.
	 */
	public OverlayImage overlayImage;
	public GroupOptions group;


	protected OverlayOptions() {
		// Passes no builder into the base constructor, which reads its style id.
		super(null);
	}
}
