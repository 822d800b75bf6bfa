/*
 * Decodes a drawable resource into a Bitmap through one of two nested decoders, chosen once when
 * the class loads from the platform API level. From level 4 up, density scaling is turned off so
 * the bitmap keeps the resource's own pixel size; below level 4, default options are used.
 */
package app.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;

public abstract class BitmapLoader {

	/**
	 * Build.VERSION.SDK is a string, so it is parsed to compare against 4.
	 */
	private static final BitmapLoader loader = 
			(Integer.parseInt(Build.VERSION.SDK) < 4) 
				? new LegacyBitmapLoader()
				: new UnscaledBitmapLoader();
	
	
	public static Bitmap load(Resources res, int resource) {
		return loader.decode(res, resource, null);
	}
	
	protected abstract Bitmap decode(Resources res, int resource, Options opts);
	
	private static class UnscaledBitmapLoader extends BitmapLoader {
		
		public Bitmap decode(Resources res, int resource, Options opts){
			if (opts == null) {
				opts = new Options();
			}
			// With inScaled false, BitmapFactory does not resize the image to the screen density.
			opts.inScaled = false;
			return BitmapFactory.decodeResource(res, resource, opts);
		}
		
	}
	
	private static class LegacyBitmapLoader extends BitmapLoader {
		
		public Bitmap decode(Resources res, int resource, Options opts) {
			return BitmapFactory.decodeResource(res, resource, opts);
		}
	}
	
	
}
