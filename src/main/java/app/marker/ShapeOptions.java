package app.marker;

public abstract class ShapeOptions extends BaseOptions {
	public final float anchorX;
    public final float anchorY;
	public final float rotation;
	public final float elevation;
	/**
	 * Offsets, stored multiplied by 500000.
	 */
	public final float offsetX, offsetY;
	public final float zIndex;
	public final boolean visible;
	public final int layer;
	public final boolean clickable;
	public final int orientation;
	public final boolean reflectFromBehind;
	
	public ShapeOptions(ShapeOptionsBuilder<?> builder) {
		super(builder);

		anchorX  = builder.anchorX;
        anchorY  = builder.anchorY;
		rotation = builder.rotation;
		elevation= builder.elevation;
		// Offsets are scaled here once; a builder offset of 0.002 is stored as 1000.
		offsetX  = builder.offsetX * 500000.0f;
		offsetY  = builder.offsetY * 500000.0f;
		zIndex	 = builder.zIndex;
		visible  = builder.visible;
		layer    = builder.layer;
		clickable= builder.clickable;
		orientation = builder.orientation;
		reflectFromBehind = builder.reflectFromBehind;
	}
	
	/**
	 * Base builder for shape options.
	 *
	 * @see BitmapMarkerOptions.BitmapMarkerOptionsBuilder
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class ShapeOptionsBuilder<T extends ShapeOptionsBuilder<T>> extends BaseOptionsBuilder<T> {
		/**
		 * The shape's horizontal and vertical anchor, in halves of its size; 0 centres it.
		 */
		private float anchorX = 0.0f;
        private float anchorY = 1.0f;
		private float rotation = 0.0f;
		/**
		 * Elevation starts at -1 rather than 0, so a stored -1 means the builder never set it.
		 */
		private float elevation = -1.0f;
		private float offsetX, offsetY;
		private boolean visible = true;
		private float zIndex;
		private boolean clickable = true;
		private int layer = 0;
		private int orientation = 0;
		protected boolean reflectFromBehind = false;

		public T setAnchorY(float anchorY) {
			this.anchorY = anchorY;

			return self();
		}

		/**
		 * Set Z-index level of the object.
		 *
		 * @param zIndex Z-index level
		 * @return Self for method chaining
		 */
		public T setZIndex(float zIndex) {
			this.zIndex = zIndex;

			return self();
		}
	}
}
