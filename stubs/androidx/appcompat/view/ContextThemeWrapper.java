package androidx.appcompat.view;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat's ContextThemeWrapper (not served): the platform one.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
	public ContextThemeWrapper(Context base, int themeResId) {
		super(base, themeResId);
	}
}
