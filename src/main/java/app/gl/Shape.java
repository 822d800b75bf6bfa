package app.gl;

import javax.microedition.khronos.opengles.GL10;

public class Shape {
	/**
	 * The mode argument selects one of the DrawMode rendering variants.
	 */
	public void draw(GL10 gl, DrawMode mode) {
		throw new NullPointerException();
	}
	
	public void setTexture(String name, GlTexture texture) {
		throw new NullPointerException();
	}

	public float[] getVertices() {
		throw new NullPointerException();
	}
}
