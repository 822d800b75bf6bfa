/*
 * Pairs a bitmap with texture coordinates, a size in meters and repeat counts, and mirrors the
 * coordinates into a native-order direct FloatBuffer. The two factories pad a bitmap to
 * power-of-two dimensions. fromRect copies the bitmap unscaled into the corner and maps only the
 * covered region, while fromScaled stretches it to fill the whole texture. Both derive the height
 * from the width using the bitmap's aspect ratio.
 */
package app.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.graphics.MathUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OverlayImage
{
    public final Bitmap image;

    public final float widthMeters;
    public final float heightMeters;

    public final int repeatX;
    public final int repeatY;

    public final float[] texCoords; // {minX, maxY, maxX, maxY, minX, minY, maxX, minY}
    public final FloatBuffer texCoordBuffer;

    public OverlayImage(Bitmap image, float[] texCoords, float widthMeters, float heightMeters)
    {
        this(image, texCoords, widthMeters, heightMeters, 0, 0);
    }

    public OverlayImage(Bitmap image, float[] texCoords, float widthMeters, float heightMeters, int repeatX, int repeatY)
    {
        this.image = image;
        this.widthMeters = widthMeters;
        this.heightMeters = heightMeters;
        this.repeatX = repeatX;
        this.repeatY = repeatY;
        // Cloned, so later edits to the caller's array leave the stored coordinates unchanged; the
        // buffer below is filled from the caller's array as it is now.
        this.texCoords = texCoords.clone();
        // Float.SIZE / 8 is four bytes per float, so eight coordinates take 32 bytes.
        ByteBuffer tcbb = ByteBuffer.allocateDirect(texCoords.length * Float.SIZE / 8);
        tcbb.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = tcbb.asFloatBuffer();
        // put advances the position, so it is reset to zero afterwards and readers start at the
        // first coordinate.
        this.texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);
    }

    // the bitmap is copied into the top-left corner of a larger texture
    public static OverlayImage fromRect(Bitmap bitmap, Rect rect, float scale)
    {
        // With a null rect the whole bitmap is mapped. For example, if pw and ph come out as 512
        // and 256, a 300 by 200 bitmap gets maxX 300/512 ≈ 0.586 and maxY 200/256 = 0.78125, and
        // the rest of the new bitmap stays transparent.
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int pw = MathUtils.nextPowerOfTwo(bw);
        int ph = MathUtils.nextPowerOfTwo(bh);
        float rMinX = rect == null ? 0 : (float)rect.left / pw;
        float rMinY = rect == null ? 0 : (float)rect.top / ph;
        float rMaxX = (rect == null ? (float)bw : rect.right) / pw;
        float rMaxY = (rect == null ? (float)bh : rect.bottom) / ph;
        float[] texCoords = {rMinX, rMaxY, rMaxX, rMaxY, rMinX, rMinY, rMaxX, rMinY};
        Bitmap tiled = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        tiled.setDensity(bitmap.getDensity());
        new Canvas(tiled).drawBitmap(bitmap, 0, 0, null);
        // Width is scale × 500000 and height keeps the aspect ratio, so scale 1 with a 300 by 200
        // bitmap gives 500000 by about 333333; the repeat counts stay 0.
        return new OverlayImage(tiled, texCoords, scale * 500000f, scale * bh / bw * 500000f);
    }

    public static OverlayImage fromScaled(Bitmap bitmap, float scale)
    {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int pw = MathUtils.nextPowerOfTwo(bw);
        int ph = MathUtils.nextPowerOfTwo(bh);
        float[] texCoords = {0, 1, 1, 1, 0, 0, 1, 0};
        // Stretches the bitmap to the padded size, so the texture coordinates can span the full 0
        // to 1 range.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, pw, ph, true);
        Bitmap tiled = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        tiled.setDensity(bitmap.getDensity());
        new Canvas(tiled).drawBitmap(scaled, 0, 0, null);
        return new OverlayImage(tiled, texCoords, scale * 500000f, scale * bh / bw * 500000f, 1, 1);
    }

    public float getTexWidth()
    {
        return texCoords[6] - texCoords[0];
    }

    public float getTexHeight()
    {
        return texCoords[7] - texCoords[1];
    }

    public float getTexMinX()
    {
        return texCoords[0];
    }

    public float getTexMaxX()
    {
        return texCoords[6];
    }

    public float getTexMinY()
    {
        return texCoords[7];
    }

    public float getTexMaxY()
    {
        return texCoords[1];
    }
}
