/*
 * Provides a fake OpenGL ES 1.0 for tests as a dynamic proxy: each call on gl reaches invoke,
 * which dispatches on the method name. Texture calls hand out names and log them. Matrix,
 * viewport, pointer and client-state calls update shared state that a GL_TRIANGLES glDrawArrays
 * reads to project each triangle to window coordinates and store it with its colour, texture and
 * uv. glClear empties that store, and glReadPixels reports the colour of the newest stored
 * triangle over the pixel centre, or the clear colour. Pointers, matrices and viewport must be set
 * before the draw they affect.
 */
package app.map.render;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 that draws no pixels. It hands out texture names, records the texture bound for each draw
 * call, and keeps the coloured triangles drawn since the last clear, so that glReadPixels answers a
 * picking pass with the colour of the last triangle over the pixel.
 */
public final class RecordingGL implements InvocationHandler {
	/**
	 * The texture bound at each glDrawElements or glDrawArrays call, in call order.
	 */
	public final List<Integer> drawnTextures = Collections.synchronizedList(new ArrayList<Integer>());
	/** The texture bound at each glTexImage2D call. */
	final List<Integer> uploadedTextures = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Only the name at the given offset is logged per glDeleteTextures call, whatever its count
	 * argument.
	 */
	final List<Integer> deletedTextures = new ArrayList<Integer>();
	private int bound;
	/**
	 * Starts at 1 so no generated name is 0, the GL default texture.
	 */
	private int nextTexture = 1;
	/**
	 * Column-major 16-float matrices; the top of each stack is the matrix in use.
	 */
	private final Deque<float[]> modelView = new ArrayDeque<float[]>(), projection = new ArrayDeque<float[]>();
	/**
	 * Any mode other than GL_PROJECTION, GL_TEXTURE included, selects modelView.
	 */
	private Deque<float[]> current = modelView;
	private int[] viewport = new int[4];
	private FloatBuffer vertices, colors, texCoords;
	private boolean colorArray, texCoordArray;
	/** Draws whose texture coordinate array, while on, holds fewer pairs than they draw vertices. */
	int drawsPastTexCoords;
	private float[] color = { 1, 1, 1, 1 }, clearColor = { 0, 0, 0, 0 };
	/** Window x, y of three corners, then r, g, b, a, the texture bound, and u, v of the three corners. */
	private final List<float[]> triangles = new ArrayList<float[]>();

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

	public static RecordingGL create() {
		return new RecordingGL();
	}

	private RecordingGL() {
		// Each stack needs a top entry, since the load calls pop before pushing and keepTriangles
		// peeks.
		modelView.push(identity());
		projection.push(identity());
	}

	private static float[] identity() {
		return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] a) {
		String name = m.getName();
		if (name.equals("glGenTextures")) {
			int[] names = (int[]) a[1];
			for (int i = 0; i < (Integer) a[0]; i++) {
				// a[2] is the offset: n=2, offset 1 on a fresh instance gives names[1]=1 and
				// names[2]=2.
				names[(Integer) a[2] + i] = nextTexture++;
			}
		} else if (name.equals("glBindTexture")) {
			bound = (Integer) a[1];
		} else if (name.equals("glTexImage2D")) {
			uploadedTextures.add(bound);
		} else if (name.equals("glDeleteTextures")) {
			deletedTextures.add(((int[]) a[1])[(Integer) a[2]]);
		} else if (name.equals("glMatrixMode")) {
			current = (Integer) a[0] == GL10.GL_PROJECTION ? projection : modelView;
		} else if (name.equals("glLoadMatrixf")) {
			float[] src = (float[]) a[0];
			float[] dst = new float[16];
			System.arraycopy(src, (Integer) a[1], dst, 0, 16);
			// Pop then push replaces the top without changing the stack depth.
			current.pop();
			current.push(dst);
		} else if (name.equals("glLoadIdentity")) {
			current.pop();
			current.push(identity());
		} else if (name.equals("glPushMatrix")) {
			current.push(current.peek().clone());
		} else if (name.equals("glPopMatrix")) {
			current.pop();
		} else if (name.equals("glViewport")) {
			viewport = new int[] { (Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3] };
		} else if (name.equals("glVertexPointer") && a[3] instanceof FloatBuffer) {
			vertices = (FloatBuffer) a[3];
		} else if (name.equals("glColorPointer") && a[3] instanceof FloatBuffer) {
			colors = (FloatBuffer) a[3];
		} else if (name.equals("glTexCoordPointer") && a[3] instanceof FloatBuffer) {
			texCoords = (FloatBuffer) a[3];
		} else if (name.equals("glEnableClientState") || name.equals("glDisableClientState")) {
			if ((Integer) a[0] == GL10.GL_COLOR_ARRAY) {
				colorArray = name.equals("glEnableClientState");
			} else if ((Integer) a[0] == GL10.GL_TEXTURE_COORD_ARRAY) {
				texCoordArray = name.equals("glEnableClientState");
			}
		} else if (name.equals("glColor4f")) {
			color = new float[] { (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3] };
		} else if (name.equals("glClearColor")) {
			clearColor = new float[] { (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3] };
		} else if (name.equals("glClear")) {
			triangles.clear();
		} else if (name.equals("glDrawElements") || name.equals("glDrawArrays")) {
			drawnTextures.add(bound);
			if (name.equals("glDrawArrays") && (Integer) a[0] == GL10.GL_TRIANGLES) {
				keepTriangles((Integer) a[1], (Integer) a[2]);
			}
			// limit counts floats, two per vertex: first 0, count 6 needs 12, so a limit of 8 is
			// counted.
			if (name.equals("glDrawArrays") && texCoordArray && texCoords != null && texCoords.limit() < ((Integer) a[1] + (Integer) a[2]) * 2) {
				drawsPastTexCoords++;
			}
		} else if (name.equals("glReadPixels") && a[6] instanceof ByteBuffer) {
			float[] c = colorAt((Integer) a[0] + 0.5f, (Integer) a[1] + 0.5f);
			ByteBuffer out = (ByteBuffer) a[6];
			for (int i = 0; i < 4; i++) {
				// Absolute puts leave the buffer position alone; 0.5 scales to Math.round(127.5) =
				// 128.
				out.put(i, (byte) Math.round(c[i] * 255));
			}
		}
		Class<?> r = m.getReturnType();
		// Non-void calls get zero or false, so glGetError reports GL_NO_ERROR; object returns get
		// null.
		return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : r == float.class ? Float.valueOf(0) : null;
	}

	private void keepTriangles(int first, int count) {
		float[] p = projection.peek(), mv = modelView.peek();
		// Only whole triples are kept: first 0, count 7 stores vertices 0-2 and 3-5 and drops
		// vertex 6.
		for (int t = first; t + 2 < first + count; t += 3) {
			float[] tri = new float[17];
			for (int k = 0; k < 3; k++) {
				// Vertices are read as three tightly packed floats each.
				float[] v = { vertices.get((t + k) * 3), vertices.get((t + k) * 3 + 1), vertices.get((t + k) * 3 + 2), 1 };
				float[] clip = times(p, times(mv, v));
				// Perspective divide, then NDC -1..1 maps across the viewport: x 0 in a viewport
				// at 0 of width 100 gives 50.
				tri[2 * k] = viewport[0] + (clip[0] / clip[3] + 1) / 2 * viewport[2];
				tri[2 * k + 1] = viewport[1] + (clip[1] / clip[3] + 1) / 2 * viewport[3];
			}
			for (int i = 0; i < 4; i++) {
				// A colour array supplies the triangle's first vertex colour only.
				tri[6 + i] = colorArray && colors != null ? colors.get(t * 4 + i) : color[i];
			}
			tri[10] = bound;
			// uv stays 0 when the texture coordinate array is off.
			for (int i = 0; i < 6 && texCoordArray && texCoords != null; i++) {
				tri[11 + i] = texCoords.get(t * 2 + i);
			}
			triangles.add(tri);
		}
	}

	/** Window {minX, minY, maxX, maxY} of the triangles drawn with the texture since the last clear. */
	float[] extent(int texture) {
		// With no matching triangle these sentinels come back unchanged.
		float[] e = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (float[] t : triangles) {
			for (int k = 0; k < 6 && t[10] == texture; k++) {
				// Even k is an x coordinate, odd k a y.
				e[k % 2] = Math.min(e[k % 2], t[k]);
				e[2 + k % 2] = Math.max(e[2 + k % 2], t[k]);
			}
		}
		return e;
	}

	/** u, v of the three corners of each triangle drawn with the texture since the last clear, in order. */
	List<float[]> texCoords(int texture) {
		List<float[]> uv = new ArrayList<float[]>();
		for (float[] t : triangles) {
			if (t[10] == texture) {
				uv.add(java.util.Arrays.copyOfRange(t, 11, 17));
			}
		}
		return uv;
	}

	private static float[] times(float[] m, float[] v) {
		float[] r = new float[4];
		for (int row = 0; row < 4; row++) {
			// Column-major: element (row, col) sits at m[4 * col + row].
			r[row] = m[row] * v[0] + m[4 + row] * v[1] + m[8 + row] * v[2] + m[12 + row] * v[3];
		}
		return r;
	}

	private float[] colorAt(float x, float y) {
		// Newest first, so the triangle drawn last over a pixel wins.
		for (int i = triangles.size() - 1; i >= 0; i--) {
			float[] t = triangles.get(i);
			float d1 = side(x, y, t[0], t[1], t[2], t[3]), d2 = side(x, y, t[2], t[3], t[4], t[5]), d3 = side(x, y, t[4], t[5], t[0], t[1]);
			// Equal signs on all three edges mean inside for either winding; zero admits points on
			// an edge.
			if ((d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0)) {
				return new float[] { t[6], t[7], t[8], t[9] };
			}
		}
		return clearColor;
	}

	private static float side(float x, float y, float ax, float ay, float bx, float by) {
		// 2D cross product of a→b with a→point; its sign tells which side the point lies on.
		return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
	}
}
