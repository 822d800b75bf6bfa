/*
 * Collects bytes four at a time in a growing heap array, then copies a chosen range into one
 * reused direct native-order ByteBuffer. clear only rewinds the write position, so both the array
 * and the direct buffer are kept for the next batch.
 */
package app.graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteWriter {
	private int size = 0;
	private int capacity = 0;
	private byte[] data = null;
	private ByteBuffer buffer = null;
	
	public ByteWriter() {}
	
	public void putBytes(byte x, byte y, byte z, byte w) {
		if (size + 4 > capacity) grow(size + 4);
		data[size++] = x;
		data[size++] = y;
		data[size++] = z;
		data[size++] = w;
	}
	
	public ByteBuffer getDirectBuffer(int offset, int length) {
		// A range past the written end is cut back to the bytes written so far.
		if (offset + length > size) {
			length = size - offset;
		}
		if (buffer == null || buffer.capacity() < length) {
			buffer = ByteBuffer.allocateDirect(length);
			buffer.order(ByteOrder.nativeOrder());
		}
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(length);
		if (data != null) {
			buffer.put(data, offset, length);
			((Buffer) buffer).position(0);
		}
		return buffer;
	}
	
	public void clear() {
		size = 0;
	}
	
	public void ensureCapacity(int minCapacity) {
		if (size + minCapacity > capacity) {
			grow(size + minCapacity);
		}
	}
	
	protected void grow(int minCapacity) {
		final int minGrowth = 6144;
		// Grows by half, but never below the request or 6144 bytes: from a capacity of 8000, a
		// request for 8004 gives 12000.
		int newCapacity = Math.max(minGrowth, Math.max(minCapacity, capacity * 3 / 2));
		byte[] newData = new byte[newCapacity];
		if (data != null) System.arraycopy(data, 0, newData, 0, size);
		data = newData;
		capacity = newCapacity;
	}
}
