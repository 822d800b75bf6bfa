package app.marker;

public class MarkerOptions extends BaseOptions {
	
	public MarkerOptions(MarkerOptionsBuilder<?> builder) {
		// Carries only the style from the base options.
		super(builder);
	}
	
	public static MarkerOptionsBuilder<?> builder() {
		return new MarkerOptionsBuilder<>();
	}
	
	/**
	 * Marker builder. Provide it with data and call {@link #build()} method to get {@link
	 * MarkerOptions} object.
	 *
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class MarkerOptionsBuilder<T extends MarkerOptionsBuilder<T>> extends BaseOptionsBuilder<T> {
		public MarkerOptionsBuilder() {
			// Starts at -1 so a marker built without setColor gets that colour instead of 0.
			color = -1;
		}
		
		public MarkerOptions build() {
			return new MarkerOptions(this);
		}
	}
}
