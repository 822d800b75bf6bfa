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

	protected GroupOptions() {
		// Passes no builder, so building the style here dereferences null; GroupOptions cannot be
		// built through this constructor as it stands.
		super(null);
	}
}
