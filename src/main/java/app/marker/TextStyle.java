/*
 * An immutable set of label text settings: padding, heights, font sizes, typefaces, alignments and
 * colours. They are copied once from a TextStyleBuilder whose fields start at fixed defaults. The
 * builder's setters return self() typed as T, so subclass builders keep their own type through
 * chained calls.
 */
package app.marker;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStyle {
	public final int paddingX;
	public final int height;
	/**
	 * Height minus margin, never negative.
	 */
	public final int textHeight;
	public final int margin;
	public final int spacing;
	public final float titleSize, subtitleSize;
	public final int minWidth;
	public final Typeface boldTypeface, regularTypeface;
	public final Paint.Align titleAlign, subtitleAlign;
	public final int shadowColor;
	public final int backgroundColor;
	public final float shadowRadius;
	public final int titleColor, subtitleColor;
	public final int strokeColor;
	
	protected TextStyle(TextStyleBuilder<?> builder) {
		minWidth   = builder.minWidth;
		paddingX   = builder.paddingX;
		height     = builder.height;
		// With the defaults, height 15 and margin 2 give 13; a margin of 20 would give -5, which
		// is clamped to 0.
		textHeight = Math.max(0, builder.height - builder.margin);
		margin     = builder.margin;
		spacing    = builder.spacing;
		titleSize  = builder.titleSize;
		subtitleSize=builder.subtitleSize;
		boldTypeface		= builder.boldTypeface;
		regularTypeface     = builder.regularTypeface;
		titleAlign   		= builder.titleAlign;
		subtitleAlign		= builder.subtitleAlign;
		shadowColor	 		= builder.shadowColor;
		backgroundColor	 	= builder.backgroundColor;
		titleColor   		= builder.titleColor;
		subtitleColor		= builder.subtitleColor;
		strokeColor     	= builder.strokeColor;
		shadowRadius        = builder.shadowRadius;
	}
	
	public static TextStyleBuilder<?> builder() {
		return new TextStyleBuilder<>();
	}
	
	/**
	 * Defaults are white title and subtitle, black stroke, shadow and background, and centred text
	 * in bold and normal typefaces created by family name.
	 */
	@SuppressWarnings("unchecked")
	public static class TextStyleBuilder<T extends TextStyleBuilder<T>> {
		private static final Typeface defaultBoldTypeface    = Typeface.create("Arial", Typeface.BOLD);
		private static final Typeface defaultRegularTypeface = Typeface.create("Arial", Typeface.NORMAL);
		private static final Paint.Align defaultTitleAlign   = Paint.Align.CENTER;
		/**
		 * The subtitle alignment reuses the title default, so both start centred.
		 */
		private static final Paint.Align defaultSubtitleAlign= defaultTitleAlign;
		private int minWidth	= 12;
		private int paddingX	=  6;
		private int height      = 15;
		private int margin      =  2;
		private int spacing     = 15;
		private float titleSize = 19.0f;
		private float subtitleSize = 16.0f;
		private Typeface boldTypeface		= defaultBoldTypeface;
		private Typeface regularTypeface    = defaultRegularTypeface;
		private Paint.Align titleAlign		= defaultTitleAlign;
		private Paint.Align subtitleAlign	= defaultSubtitleAlign;
		private int titleColor    = 0xFFFFFFFF;
		private int subtitleColor = 0xFFFFFFFF;
		private int strokeColor   = 0xFF000000;
		private int shadowColor   = 0xFF000000;
		private int backgroundColor = 0xFF000000;
		private float shadowRadius  = 1.0f;
		
		public TextStyle build() {
			return new TextStyle(this);
		}
		
		/**
		 * The unchecked cast holds as long as each subclass names itself as T.
		 */
		protected T self() {
			return (T) this;
		}
		
		/**
		 * Subtitle text style (typeface and size).
		 * 
		 * @param typeface Subtitle typeface.
		 * @param size Logical font size.
		 * @return Self for method chaining.
		 */
		public T setSubtitle(Typeface typeface, float size) {
			// The subtitle setter writes the regular typeface and the title setter writes the bold
			// one, so these fields hold whatever fonts are set, not fixed weights.
			this.regularTypeface = typeface;
			this.subtitleSize	 = size;
			
			return self();
		}

		/**
		 * Title text style (typeface and size).
		 *
		 * @param typeface Title typeface.
		 * @param size Logical font size.
		 * @return Self for method chaining.
		 */
		public T setTitle(Typeface typeface, float size) {
			this.boldTypeface = typeface;
			this.titleSize	  = size;
			
			return self();
		}
	}
}
