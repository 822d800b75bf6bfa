package app.geometry;

/**
 * A colour from one ARGB int, with its channels as floats from 0 to 1.
 */
public class Color4 {

	public final int color;
	public final float red;
	public final float green;
	public final float blue;
	public final float alpha;

	public Color4(int argb) {
		color = argb;
		// The >>> and the mask make alpha independent of the sign bit. For example, 0x80FF0000
		// gives alpha 128/255 (about 0.5) and red 1.
		alpha = ((argb >>> 24) & 0xFF) / 255f;
		red = ((argb >> 16) & 0xFF) / 255f;
		green = ((argb >> 8) & 0xFF) / 255f;
		blue = (argb & 0xFF) / 255f;
	}

	@Override
	public boolean equals(Object o) {
		// Two colours are equal when their packed ARGB ints match.
		return o instanceof Color4 && ((Color4) o).color == color;
	}

	@Override
	public int hashCode() {
		return color;
	}
}
