package androidx.core.view;

import android.view.Gravity;

/**
 * Stand-in for androidx.core's GravityCompat (not served).
 */
public final class GravityCompat {
	public static final int START = Gravity.START;

	private GravityCompat() {
	}
}
