package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment's FragmentActivity (not served): hosts the fragments of its
 * FragmentManager and passes its resume, pause and destroy on to them.
 */
public class FragmentActivity extends Activity {
	private final FragmentManager fragmentManager = new FragmentManager(this);
	boolean resumed;

	public FragmentManager getSupportFragmentManager() {
		return fragmentManager;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = true;
		for (Fragment fragment : fragmentManager.shown.values()) {
			fragment.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (resumed) {
			for (Fragment fragment : fragmentManager.shown.values()) {
				fragment.onPause();
			}
		}
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		fragmentManager.destroyViews();
		super.onDestroy();
	}
}
