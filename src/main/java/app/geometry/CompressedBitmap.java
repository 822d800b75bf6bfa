/*
 * Decodes PNG bytes into a Bitmap once, at construction, and keeps the bytes; getPngBytes
 * re-encodes from the bitmap only when no bytes are held.
 */
package app.geometry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class CompressedBitmap
{
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options(); 
	static
	{
	    // Decodes at the encoded pixel size, without density scaling.
	    decodeOptions.inScaled = false;
	}

	private final Bitmap bitmap;
	private byte[] pngBytes;

	public CompressedBitmap(byte[] pngBytes) 
	{
	    this.pngBytes = pngBytes;
	    this.bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, decodeOptions);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public synchronized byte[] getPngBytes()
	{
	    // Synchronized, so concurrent callers encode at most once; PNG is lossless, so the quality
	    // value of 100 has no effect.
	    if(pngBytes == null)
	    {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	        pngBytes = bos.toByteArray();
        }

	    return pngBytes;
	}
}
