/*
 * Wraps a Texture message as an OpenGL ES 2D texture whose pixels reach the GPU lazily. bind
 * creates the GL name on its first call, binds it, and uploads the RGBA data only while generation
 * is 0, so later binds reuse the uploaded level. release deletes the name, drops the Texture
 * reference and resets textureId and generation.
 */
package app.gl;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.FROYO)
public class GlTexture {
	
	private Texture texture = null;
	private int textureId = -1;
	/** Levels uploaded under textureId; 0 until the first bind uploads the pixels. */
	private int generation = 0;

	public GlTexture(Texture texture) {
		this.texture = texture;
	}
	
	public void bind(GL10 gl) {
		if(textureId == -1) {
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			textureId = textures[0];
		}		
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);		
		if (generation == 0)
			upload(gl, texture);
	}


	public void release(GL10 gl) {
		if(textureId != -1) {
			gl.glDeleteTextures(1, new int[]{textureId}, 0);
		}
		texture = null;
		textureId = -1;
		generation = 0;
	}	
	
	private void upload(GL10 gl, Texture texture) {
		generation = 0;
		int size = texture.getSize();
		// GL reads the pixels through a native pointer, so they are copied into a direct buffer
		// and rewound to position 0.
		ByteBuffer pixels = ByteBuffer.allocateDirect(texture.getData().size());
		texture.getData().copyTo(pixels);
		pixels.position(0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// A square level-0 image, so data must hold size*size*4 bytes; for example, 64 needs
		// 16384.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, size, size, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		generation++;
	}
}
