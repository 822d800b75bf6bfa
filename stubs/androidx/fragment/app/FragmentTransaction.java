package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.fragment's FragmentTransaction (not served): replace() is queued and
 * commit() runs the queue on the main looper, as a commit does.
 */
public class FragmentTransaction {
	private final FragmentManager manager;
	private final List<Runnable> ops = new ArrayList<>();

	FragmentTransaction(FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		ops.add(() -> manager.replace(containerViewId, fragment));
		return this;
	}

	public int commit() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Runnable op : ops) {
				op.run();
			}
		});
		// Always 0; androidx gives a negative number without addToBackStack.
		return 0;
	}
}
