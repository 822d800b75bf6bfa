/*
 * Accumulates vertex floats in groups of two, three or four in a growing array, or adopts a
 * caller's array through setData, and hands a range out as a direct native-order FloatBuffer. The
 * FloatBuffer is reused across calls and reallocated only when a longer range is asked for. A
 * repeated request from offset 0 with the same length skips the copy.
 */
package app.graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FloatVertexBuffer {
	private int count = 0;
	private int capacity = 0;
	private float[] data = null;
	private int cachedLength = -1;
	private FloatBuffer floatBuffer = null;
	
	public FloatVertexBuffer() {}
	
	public void put2Floats(float x, float y) {
		if (count + 2 > capacity) grow(count + 2);
		data[count++] = x;
		data[count++] = y;
	}
	
	public void put3Floats(float x, float y, float z) {
		if (count + 3 > capacity) grow(count + 3);
		data[count++] = x;
		data[count++] = y;
		data[count++] = z;
	}
	
	public void put4Floats(float x, float y, float z, float w) {
		if (count + 4 > capacity) grow(count + 4);
		data[count++] = x;
		data[count++] = y;
		data[count++] = z;
		data[count++] = w;
	}
	
	/**
	 * The array is used as given, its length becomes the capacity, and the cached copy is marked
	 * stale.
	 */
	public void setData(float[] data, int count) {
		this.data = data;
		this.count = count;
		this.capacity = data.length;
		cachedLength = -1;
	}
	
	public FloatBuffer getFloatBuffer(int offset, int length) {
		// cachedLength holds the length last copied from offset 0, so repeating that request
		// returns the buffer without copying; it is reset by clear and setData, not by the put
		// methods.
		if (offset == 0 && length == cachedLength) return floatBuffer;
		if (offset + length > count) {
			length = count - offset;
		}
		if (floatBuffer == null || floatBuffer.capacity() < length) {
			// 32 / 8 is four bytes per float, so 100 floats need a 400-byte buffer.
			ByteBuffer bb = ByteBuffer.allocateDirect(length * 32 / 8);
			bb.order(ByteOrder.nativeOrder());
			floatBuffer = bb.asFloatBuffer();
		}
		((Buffer) floatBuffer).position(0);
		if (data != null) {
			floatBuffer.put(data, offset, length);
			((Buffer) floatBuffer).position(0);
			cachedLength = (offset == 0 ? length : -1);
		}
		return floatBuffer;
	}
	
	public void clear() {
		cachedLength = -1;
		count = 0;
	}
	
	public int size() {
		return count;
	}
	
	public float[] getData() {
		return data;
	}
	
	public void ensureCapacity(int minCapacity) {
		// Unlike ByteWriter, minCapacity here is a total float count, not an amount beyond the
		// current size.
		if (minCapacity > capacity) {
			grow(minCapacity);
		}
	}
	
	protected void grow(int minCapacity) {
		final int minGrowth = 768;
		int newCapacity = Math.max(minGrowth, Math.max(minCapacity, capacity * 3 / 2));
		float[] newData = new float[newCapacity];
		if (data != null) System.arraycopy(data, 0, newData, 0, count);
		data = newData;
		capacity = newCapacity;
	}
}
