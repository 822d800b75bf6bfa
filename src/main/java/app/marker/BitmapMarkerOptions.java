package app.marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import app.geometry.OverlayImage;

public class BitmapMarkerOptions extends ShapeOptions {
	/**
	 * Image in normal mode.
	 */
	public final OverlayImage normalImage;
	/**
	 * Alpha mask of the pressed bitmap, or <code>null</code> if there is none.
	 */
	public final OverlayImage pressedImage;
	
	public BitmapMarkerOptions(BitmapMarkerOptionsBuilder<?> builder) {
		super(builder);
		
		// The image scale applies to the normal image, and pressedBounds to the pressed image
		// only.
		normalImage = OverlayImage.fromRect(builder.normalBitmap, builder.normalBounds, builder.imageScale);
		// Without a pressed bitmap there is no mask and pressedImage stays null; a set
		// pressedScale replaces the image scale for the mask only.
		pressedImage= (builder.pressedBitmap != null) ? OverlayImage.fromRect(toAlphaMask(builder.pressedBitmap),
				builder.pressedBounds,
				(builder.pressedScale != null) ?  builder.pressedScale.floatValue(): builder.imageScale) : null;
	}
	
	public static BitmapMarkerOptionsBuilder<?> builder() {
		return new BitmapMarkerOptionsBuilder<>();
	}
	
	/**
	 * Turns pixels with alpha above 127 white and all others transparent.
	 */
	protected Bitmap toAlphaMask(Bitmap source) {
		// The mask is always ARGB_8888 and matches the source size, whatever the source format.
		Bitmap ret = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		int length = ret.getWidth() * ret.getHeight();
		int[] pixels = new int[length];
		int alpha;
		
		source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		
		for (int i = 0; i < length; ++i) {
			// Alpha is the top byte of each ARGB pixel; the mask is the 0 to 255 alpha value cut
			// at 128.
			alpha = (pixels[i] >> 24) & 0xff;

			pixels[i] = (alpha > 127) ? 0xFFFFFFFF : 0;
		}
		
		ret.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		
		return ret;
	}
	
	/**
	 * Bitmap marker builder. Provide it with data and call {@link #build()} method to get {@link
	 * BitmapMarkerOptions} object.
	 *
	 * @param <T> Narrowed type of this builder for method chaining
	 */
	public static class BitmapMarkerOptionsBuilder<T extends BitmapMarkerOptionsBuilder<T>> extends ShapeOptionsBuilder<T> {
		private static final byte[] emptyBytes = new byte[0];
		/**
		 * Decoding an empty array yields no bitmap, so the placeholder cannot be drawn; callers
		 * must set a normal bitmap.
		 */
		private static final Bitmap placeholderBitmap = BitmapFactory.decodeByteArray(emptyBytes, 0, emptyBytes.length);
		private static final Bitmap whitePixelBitmap  = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		
		static {
			whitePixelBitmap.setPixel(0, 0, 0xFFFFFFFF);
		}
		
		protected Bitmap normalBitmap = placeholderBitmap;
		protected Rect normalBounds= null;
		protected float imageScale = 0.5f;
		/**
		 * By default the pressed image is a one-pixel white mask rather than none.
		 */
		protected Bitmap pressedBitmap = whitePixelBitmap;
		protected Rect pressedBounds = null;
		protected Float pressedScale = null;

		public BitmapMarkerOptionsBuilder() {
			color = -1;
		}
		
		public BitmapMarkerOptions build() {
			return new BitmapMarkerOptions(this);
		}
		
		public T setNormalBitmap(Bitmap bitmap) {
			this.normalBitmap = bitmap;
			// Changing the bitmap drops earlier bounds so old bounds never apply to a new image.
			this.normalBounds = null;
			
			return self();
		}
		
		public T setImageScale(float imageScale) {
			this.imageScale = imageScale;
			
			return self();
		}
	}
}
