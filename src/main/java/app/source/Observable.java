/*
 * Declares registration of marker callbacks, a count, and resolving an integer rectangle to a
 * ByteHolder.
 */
package app.source;

import app.geometry.ByteHolder;
import app.geometry.IntBox;

public interface Observable {

	public static interface Callback {
		
	}
	
	void addListener(Callback listener);
	void removeListener(Callback listener);
	int count();
	ByteHolder resolve(IntBox rect);
	
	
}
