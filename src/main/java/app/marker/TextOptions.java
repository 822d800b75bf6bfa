package app.marker;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.geometry.Color4;

public class TextOptions extends ShapeOptions{
	/**
	 * Label properties.
	 */
	public Bitmap icon;
	public Bitmap background;
	public int paddingLeft;
	public int paddingRight;
	public float strokeWidth;
	public int  textSize;
	public Color4 strokeColor;
	public float labelOffsetY;
	public float labelOffsetX;
	public int paddingTop;
	public int paddingBottom;

	public Typeface typeface;

	public boolean pickable;

	public TextOptions(ShapeOptionsBuilder<?> builder) {
		// The shape fields and the fill colour come from the builder.
		super(builder);
	}
}
