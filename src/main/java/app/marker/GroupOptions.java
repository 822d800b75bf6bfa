package app.marker;

import app.geometry.OverlayImage;

public class GroupOptions extends BaseOptions {
	/**
	 * Label properties.
	 */
	public LabelOptions     label;
	/**
	 * Shape properties.
	 */
	public OverlayImage     shape;
	public int	rows;
	public int	columns;
	public float angle;

	public GroupOptions(BaseOptionsBuilder<?> builder) {
		// The style (config) comes from the builder's style id.
		super(builder);
	}
}
