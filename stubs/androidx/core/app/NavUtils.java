package androidx.core.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for androidx.core's NavUtils (not served): goes up to the parent activity the manifest
 * names, or finishes when there is none.
 */
public final class NavUtils {
	private NavUtils() {
	}

	public static void navigateUpFromSameTask(Activity sourceActivity) {
		Intent upIntent = sourceActivity.getParentActivityIntent();
		// With no parent this finishes, where androidx throws.
		if (upIntent == null || !sourceActivity.navigateUpTo(upIntent)) {
			sourceActivity.finish();
		}
	}
}
