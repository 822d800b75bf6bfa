/*
 * Menu action that opens one fixed activity: the constructor stores the target class, and each
 * menu selection builds an explicit intent from the calling WiFiAR activity and starts it.
 */
package com.melnerex.openwifiseeker.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.navigation.ActionMenu;

public class ActivityLauncher implements ActionMenu.ActionListener {

	private final Class<? extends Activity> activityClass;

	public ActivityLauncher(Class<? extends Activity> activityClass) {
		this.activityClass = activityClass;
	}

	private Intent createIntent(final WiFiAR wiFiARActivity) {
		return new Intent(wiFiARActivity, activityClass);
	}
	
	@Override
	public void onMenuItemSelected(final WiFiAR wiFiARActivity, final MenuItem item, final ActionMenu.ActionMenuInfo menuInfo) {
		// The selected item and the menu info are ignored, so the stored class alone decides which
		// screen opens.
		wiFiARActivity.startActivity(createIntent(wiFiARActivity));
	}
}
