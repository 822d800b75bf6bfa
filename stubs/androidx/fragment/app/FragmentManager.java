package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.fragment's FragmentManager (not served): one fragment per container; a
 * replace pauses and destroys the view of the one shown there, then inflates the new one's view
 * into the container and resumes it when the activity is resumed.
 */
public class FragmentManager {
	final FragmentActivity activity;
	final Map<Integer, Fragment> shown = new LinkedHashMap<>();

	FragmentManager(FragmentActivity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	void replace(int containerId, Fragment fragment) {
		ViewGroup container = activity.findViewById(containerId);
		Fragment old = shown.get(containerId);
		if (old == fragment && fragment.activity == activity) {
			return;
		}
		if (old != null) {
			remove(old);
		}
		shown.put(containerId, fragment);
		fragment.activity = activity;
		View view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
		fragment.view = view;
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			// A missing container fails here with a NullPointerException, where androidx throws
			// IllegalArgumentException.
			container.addView(view);
		}
		if (activity.resumed) {
			fragment.onResume();
		}
	}

	private void remove(Fragment fragment) {
		if (activity.resumed) {
			fragment.onPause();
		}
		fragment.onDestroyView();
		if (fragment.view != null && fragment.view.getParent() instanceof ViewGroup) {
			((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
		}
		fragment.view = null;
	}

	void destroyViews() {
		for (Fragment fragment : shown.values()) {
			// A fragment shown since in another activity belongs to that one now.
			if (fragment.activity == activity) {
				fragment.onDestroyView();
			}
		}
		shown.clear();
	}
}
