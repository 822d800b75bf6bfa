package androidx.fragment.app;

import android.app.Dialog;
import android.view.LayoutInflater;

/**
 * Stand-in for androidx.fragment's DialogFragment (not served): show() builds the dialog first,
 * so onCreateView can reach it, then puts the fragment's view in it.
 */
public class DialogFragment extends Fragment {
	private Dialog dialog;

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Shown at once and the tag is ignored; androidx commits a transaction.
	 */
	public void show(FragmentManager manager, String tag) {
		activity = manager.activity;
		dialog = new Dialog(activity);
		view = onCreateView(LayoutInflater.from(activity), null, null);
		if (view != null) {
			dialog.setContentView(view);
		}
		dialog.show();
	}
}
