package app.graphics;

/**
 * Converts between RGBA bytes and 16-bit 5-6-5 words, in which red has the top 5 bits, green the
 * middle 6 and blue the low 5.
 */
public class Rgb565Codec {
	
	/**
	 * Packed an arra of four bytes in RGBA space to one 16 bit word using
	 * an RGB 5-6-5 encoding
	 * @param d The RGBA data encoded as an array of bytes
	 * @return The one 16 bit word data representation
	 */
	public static int packRgb565(byte[] d) {
		int ret = 0;
		// 255/31 is about 8.2258, so channel values 0..255 round to 0..31; 255 maps to 31.
		ret = Math.round(( d[0] & 0xFF )/8.225806f); // R
		ret <<= 6;
		// 255/63 is about 4.0476, so green rounds to 0..63 for its six bits.
		ret |= Math.round(( d[1] & 0xFF )/4.047619f); // G
		ret <<= 5;
		ret |= Math.round(( d[2] & 0xFF )/8.225806f); // B
		return ret;
	}
	
	/**
	 * Unpacks a 16 bit number in RGB 5-6-5 format into four bytes of RGBA data.
	 * @param d The 16 bit data value
	 * @param out An array of four bytes which will receive the color data [R,G,B,A] (0-255)
	 * @return The input array of bytes
	 */
	public static byte[] unpackRgb565Bytes(int d, byte[] out) {
		// Alpha has no bits in 5-6-5 and is always set to opaque.
		out[3] = (byte) 0xFF; // A
		out[2] = (byte) Math.round(8.225806f*(d & 0x001F)); // B
		d >>= 5;
		out[1] = (byte) Math.round(4.047619f*(d & 0x003F)); // G
		d >>= 6;
		out[0] =  (byte) Math.round(8.225806f*(d & 0x001F)); // R
		return out;
	}
	
	/**
	 * Unpacks a 16 bit number in RGB 5-6-5 format into RGBA data.
	 * @param d The 16 bit data value
	 * @return A float[4] buffer like {R, G, B, A} scaled between zero and one. 
	 */
	public static float[] unpackRgb565(int d) {
		return unpackRgb565Into(d, new float[4]);
	}
	
	/**
	 * Unpacks a 16 bit number in RGB 5-6-5 format into RGBA data.
	 * @param d The 16 bit data value
	 * @param out An array of four elements which will receive the color data [R,G,B,A] (0-1)
	 * @return The input array of floats
	 */
	public static float[] unpackRgb565Into(int d, float[] out) {
		out[3] = 1f; // A
		// Rounds to the same 0..255 byte value as unpackRgb565Bytes before dividing by 255, so
		// both unpack paths agree.
		out[2] = (Math.round(8.225806f*(d & 0x001F)))/255.f; // B
		d >>= 5;
		out[1] = (Math.round(4.047619f*(d & 0x003F)))/255.f; // G
		d >>= 6;
		out[0] =  (Math.round(8.225806f*(d & 0x001F)))/255.f; // R
		return out;
	}
}
