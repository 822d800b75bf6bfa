package app.marker;

import app.geometry.Color4;

public class BaseOptions {
	/**
	 * Colour built from the builder's style id.
	 */
	public final Color4 color;
	
	protected BaseOptions(BaseOptionsBuilder<?> builder) {
		// The style is built from whatever id the builder holds, so every subclass builder must
		// set styleId before build; MarkerOptions and BitmapMarkerOptions builders start it at -1.
		color = new Color4(builder.styleId);
	}
	
	/**
	 * Base builder for all options.
	 *
	 * @see MarkerOptions.MarkerOptionsBuilder
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class BaseOptionsBuilder<T extends BaseOptionsBuilder<T>> {
		protected int styleId;

		/**
		 * Unchecked cast that holds only while each subclass binds T to itself, so setters keep
		 * returning the concrete builder type.
		 */
		protected T self() {
			// noinspection unchecked
			return (T) this;
		}

		/**
		 * Set default style.
		 *
		 * @param styleId Style id
		 * @return Self for method chaining
		 */
		public T setStyleId(int styleId) {
			this.styleId = styleId;

			return self();
		}
	}
}
