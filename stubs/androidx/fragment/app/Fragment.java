package androidx.fragment.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.fragment's Fragment (not served): the members the app calls, driven by
 * this folder's FragmentManager and FragmentActivity.
 */
public class Fragment {
	FragmentActivity activity;
	View view;
	private Bundle arguments;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroyView() {
	}

	public void onLowMemory() {
	}

	public final FragmentActivity getActivity() {
		return activity;
	}

	/**
	 * With no activity set, this throws NullPointerException, where the library throws
	 * IllegalStateException for a fragment not attached.
	 */
	public final Resources getResources() {
		return activity.getResources();
	}

	public View getView() {
		return view;
	}

	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	public final Bundle getArguments() {
		return arguments;
	}
}
