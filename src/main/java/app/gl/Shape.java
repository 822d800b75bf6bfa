package app.gl;

import app.nml.Nml;
import app.nml.NmlModelData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The parts of an NML model as GL vertex arrays. A part is drawn with the texture set under the key
 * it names.
 */
public class Shape {
	private final Nml nml;
	private final Map<String, GlTexture> textures = new HashMap<String, GlTexture>();
	/** Per part: positions, normals, texture coordinates and indices; built at the first draw. */
	private Buffer[][] buffers;

	public Shape(Nml nml) {
		this.nml = nml;
	}

	/**
	 * The mode argument selects one of the DrawMode rendering variants. DRAW_NORMAL draws the parts
	 * white with their textures; the others draw them untextured in the current colour, as parts
	 * carry no vertex ids.
	 */
	public void draw(GL10 gl, DrawMode mode) {
		if (buffers == null) {
			Buffer[][] built = new Buffer[nml.parts.size()][];
			int i = 0;
			for (NmlModelData part : nml.parts.values()) {
				built[i++] = new Buffer[] { floats(part.positions), floats(part.normals), floats(part.texCoords),
						bytes(part.indices.length * 2).asShortBuffer().put(part.indices).position(0) };
			}
			buffers = built;
		}
		if (mode == DrawMode.DRAW_NORMAL)
			gl.glColor4f(1, 1, 1, 1);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		int i = 0;
		for (NmlModelData part : nml.parts.values()) {
			Buffer[] b = buffers[i++];
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, b[0]);
			if (b[1] != null) {
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, b[1]);
			}
			GlTexture texture = mode == DrawMode.DRAW_NORMAL && b[2] != null ? textures.get(part.texture) : null;
			if (texture != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, b[2]);
				texture.bind(gl);
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, part.indices.length, GL10.GL_UNSIGNED_SHORT, b[3]);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}
	}
	
	public void setTexture(String name, GlTexture texture) {
		textures.put(name, texture);
	}

	public float[] getVertices() {
		throw new NullPointerException();
	}

	private static ByteBuffer bytes(int count) {
		return ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder());
	}

	private static Buffer floats(float[] values) {
		return values == null ? null : bytes(values.length * 4).asFloatBuffer().put(values).position(0);
	}
}
