package app.marker;

import app.geometry.Color4;

public class BaseOptions {
	/**
	 * Built from the builder's ARGB colour.
	 */
	public final Color4 color;
	
	protected BaseOptions(BaseOptionsBuilder<?> builder) {
		// The colour is built from whatever the builder holds, so every subclass builder must
		// set it before build; MarkerOptions and BitmapMarkerOptions builders start it at -1.
		color = new Color4(builder.color);
	}
	
	/**
	 * Base builder for all options.
	 *
	 * @see MarkerOptions.MarkerOptionsBuilder
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class BaseOptionsBuilder<T extends BaseOptionsBuilder<T>> {
		protected int color;

		/**
		 * Unchecked cast that holds only while each subclass binds T to itself, so setters keep
		 * returning the concrete builder type.
		 */
		protected T self() {
			// noinspection unchecked
			return (T) this;
		}

		/**
		 * Set the ARGB colour.
		 *
		 * @param color ARGB colour
		 * @return Self for method chaining
		 */
		public T setColor(int color) {
			this.color = color;

			return self();
		}
	}
}
