package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for androidx.core's ContextCompat (not served): the platform calls it wraps.
 */
public final class ContextCompat {
	private ContextCompat() {
	}

	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}
