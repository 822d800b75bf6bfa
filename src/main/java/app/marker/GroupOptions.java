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
	public int	capStyle;
	public int	joinStyle;
	public float lineWidth;

	public GroupOptions(BaseOptionsBuilder<?> builder) {
		// The colour comes from the builder.
		super(builder);
	}
}
