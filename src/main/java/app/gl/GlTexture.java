package app.gl;

import android.annotation.TargetApi;
import android.os.Build;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.FROYO)
public class GlTexture {
	
	private Texture texture = null;
	/**
	 * -1 means no GL texture name is allocated yet. bind creates one lazily, and release resets to
	 * -1.
	 */
	private int textureId = -1;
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
		upload(gl, texture);
		throw new NullPointerException();
	}


	/**
	 * Must run on the thread owning the GL context. The name is deleted only if one exists.
	 */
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
		texture.getSize();
		throw new NullPointerException();
	}
}
