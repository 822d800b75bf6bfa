package app.map.render;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 that draws nothing: it hands out texture names and records the textures bound for each draw call. */
final class RecordingGL implements InvocationHandler {
	final List<Integer> drawnTextures = Collections.synchronizedList(new ArrayList<Integer>());
	int draws;
	private int bound;
	private int nextTexture = 1;

	static RecordingGL create() {
		return new RecordingGL();
	}

	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

	@Override
	public Object invoke(Object proxy, Method m, Object[] a) {
		String name = m.getName();
		if (name.equals("glGenTextures")) {
			int[] names = (int[]) a[1];
			for (int i = 0; i < (Integer) a[0]; i++) {
				names[(Integer) a[2] + i] = nextTexture++;
			}
		} else if (name.equals("glBindTexture")) {
			bound = (Integer) a[1];
		} else if (name.equals("glDrawElements") || name.equals("glDrawArrays")) {
			draws++;
			drawnTextures.add(bound);
		}
		Class<?> r = m.getReturnType();
		return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : r == float.class ? Float.valueOf(0) : null;
	}
}
