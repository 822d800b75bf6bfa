/*
 * Uploads Android bitmaps as OpenGL ES textures: with a mipmap chain when both sides are powers of
 * two and at least 2, and as a single level otherwise. It also keeps one static unit quad in a
 * direct buffer for drawing, and reads framebuffer pixels back into a bitmap. The draw calls leave
 * the vertex and texture arrays enabled.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureUtils {
	public static int uploadTexture(GL10 gl, Bitmap image) {
		// x & (x - 1) is zero only for powers of two: 64 & 63 = 0, while 48 & 47 = 32.
		if (image.getWidth() < 2 || image.getHeight() < 2
				|| (image.getWidth() & (image.getWidth()-1)) != 0
				|| (image.getHeight() & (image.getHeight()-1)) != 0) {
			return uploadTextureNoMipmap(gl, image);
		}
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int texId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		int level = 0;
		// generate mipmaps
		Bitmap bmp = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Each pass uploads one level, then halves each side down to no less than 1. An 8 by 2
		// image gives levels 8x2, 4x1, 2x1 and 1x1, and the break exits once both sides are 1.
		while (h >= 1 || w >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bmp, 0);
			if (h == 1 && w == 1) {
				break;
			}
			
			// Reduce size to half
			h = Math.max(h / 2, 1);
			w = Math.max(w / 2, 1);
			Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, w, h, true);
			
			// The level-0 bitmap is never recycled, so whatever createScaledBitmap returned for
			// the caller's image is left alone; each later level is recycled once its successor
			// exists.
			if (level > 0) {
				bmp.recycle(); // Clean up
			}
			
			bmp = bmp2;
			level++;
		}
		if (level > 0) {
			bmp.recycle();
		}
		return texId;
	}
	
	public static int uploadTextureNoMipmap(GL10 gl, Bitmap image) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int texId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
		return texId;
	}
	
	public static void deleteTexture(GL10 gl, int texId) {
		// Id 0 is GL's default texture name, so it is skipped.
		if (texId != 0) {
			gl.glDeleteTextures(1, new int[]{texId}, 0);
		}
	}
	
	private static final FloatBuffer quadBuffer;
	private static final float[] quadVertices = new float[]{
			-.5f, -.5f, 0,
			.5f, -.5f, 0,
			-.5f, .5f, 0,
			.5f, .5f, 0
	};
	
	static {
		// Four vertices of three floats at 4 bytes each form a unit square centered on the origin
		// at z = 0, which strip order turns into two triangles.
		ByteBuffer bb = ByteBuffer.allocateDirect(quadVertices.length * 32 / 8);
		bb.order(ByteOrder.nativeOrder());
		quadBuffer = bb.asFloatBuffer();
		quadBuffer.put(quadVertices);
		((Buffer) quadBuffer).position(0);
	}
	
	public static void drawQuad(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, quadVertices.length / 3);
	}
	
	/**
	 * texCoords must hold two floats for each of the four quad vertices, in the same corner order.
	 */
	public static void drawTexturedQuad(GL10 gl, int texture, FloatBuffer texCoords) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, quadVertices.length / 3);
	}
	
	public static int getMaxIndex(GL10 gl) {
		return 65535;
	}
	
	public static Bitmap captureFramebuffer(GL10 gl, int x, int y, int w, int h) {
		// Reads rows 0..y+h from the bottom of the framebuffer; rows y..y+h-1 are converted below.
		int[] texRect = new int[w*(y+h)];
		int[] convertRect = new int[w*h];
		IntBuffer texRectB = IntBuffer.wrap(texRect);
		((Buffer) texRectB).position(0);
		gl.glReadPixels(x, 0, w, y+h,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texRectB);
		
		for (int i = 0, k = 0; i < h; i++, k++) {
			//remember, that OpenGL bitmap is incompatible with Android bitmap
			//and so, some correction need.        
			for (int j = 0; j < w; j++) {
				// Output rows are flipped because GL rows run bottom-up. The bytes at bits 0-7 and
				// 16-23 are swapped while alpha and green stay, so 0xFF332211 becomes 0xFF112233.
				int pix = texRect[(y+i)*w + j];                                        
				int pb = (pix>>16) & 0xff;
				int pr = (pix<<16) & 0xff0000;                                
				int pix1 = (pix & 0xff00ff00) | pr | pb;  
				convertRect[(h-k-1)*w + j] = pix1;
			}
		}

		return Bitmap.createBitmap(convertRect, w, h, Bitmap.Config.ARGB_8888);
	}
}
