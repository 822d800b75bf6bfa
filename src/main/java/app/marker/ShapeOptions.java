package app.marker;

public abstract class ShapeOptions extends BaseOptions {
	public final float alpha;
    public final float scale;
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
	public final int priority;
	public final boolean draggable;
	
	public ShapeOptions(ShapeOptionsBuilder<?> builder) {
		super(builder);

		alpha    = builder.alpha;
        scale    = builder.scale;
		rotation = builder.rotation;
		elevation= builder.elevation;
		// Offsets are scaled here once; a builder offset of 0.002 is stored as 1000.
		offsetX  = builder.offsetX * 500000.0f;
		offsetY  = builder.offsetY * 500000.0f;
		zIndex	 = builder.zIndex;
		visible  = builder.visible;
		layer    = builder.layer;
		clickable= builder.clickable;
		priority = builder.priority;
		draggable= builder.draggable;
	}
	
	/**
	 * Base builder for shape options.
	 *
	 * @see BitmapMarkerOptions.BitmapMarkerOptionsBuilder
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class ShapeOptionsBuilder<T extends ShapeOptionsBuilder<T>> extends BaseOptionsBuilder<T> {
		/**
		 * Alpha is the shape's horizontal anchor, as scale is its vertical one; 0 centres it.
		 */
		private float alpha = 0.0f;
        private float scale = 1.0f;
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
		private int priority = 0;
		protected boolean draggable = false;

		public T setScale(float scale) {
			this.scale = scale;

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
