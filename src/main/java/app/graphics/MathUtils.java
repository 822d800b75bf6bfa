/*
 * Static helpers for interpolation, clamping, rounding up to a power of two, and filling {name}
 * placeholders from a map.
 */
package app.graphics;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MathUtils {

	/**
	 * t = 0 gives a and t = 1 gives b; values outside that range extrapolate. lerp(10, 20, 0.25) =
	 * 12.5.
	 */
	public static double lerp( double a, double b, double t ) {
		return (a * (1.0 - t)) + (b * t);
	}
	
	/**
	 * Each {word} placeholder is replaced with its map value, and keys missing from the map stay
	 * as written; "{a}-{b}" with a=1 gives "1-{b}".
	 */
	public static String format( String format, Map<String, String> data ) {
	    Pattern p = Pattern.compile( "\\{(\\w+)\\}" );
	    Matcher m = p.matcher( format );
	    if ( m.find() ) {
	    	StringBuffer buf = new StringBuffer();
		    do {
		    	String key = m.group(1);
		    	// quoteReplacement makes $ and backslash in values appear literally.
		    	m.appendReplacement( buf, data.containsKey(key) ?  Matcher.quoteReplacement( data.get(key) ) : "{" + key + "}" );
		    } while ( m.find() );
		    m.appendTail( buf );
		    format = buf.toString();
	    }
	    return format;
	}
	
	public static double clamp( double value, double min, double max ) {
		if ( value <= min ) 
			return min;
		if ( value >= max ) 
			return max;
		return value;
	}
	
	public static float clampFloat( float value, float min, float max ) {
		if ( value <= min ) 
			return min;
		if ( value >= max ) 
			return max;
		return value;
	}
	
	/**
	 * Smallest power of two at or above x, or 1 when x is zero or negative; 5 drops to 4, the
	 * shifts turn it into 7, and 7+1 gives 8.
	 */
	public static int nextPowerOfTwo(int x) {
		if (x <= 0) {
			return 1;
		}
		// Decrementing first keeps an exact power of two unchanged; the shifts copy the highest
		// set bit into every lower bit.
		x--;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}
	
}
