package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (not served): the toolbar becomes the
 * platform action bar of the window (the theme has none of its own).
 */
public class AppCompatActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		supportActionBar = toolbar == null ? null : new ActionBar(getActionBar());
	}

	public ActionBar getSupportActionBar() {
		return supportActionBar;
	}
}
