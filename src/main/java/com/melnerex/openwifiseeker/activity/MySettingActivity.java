/*
 * Settings screen: the activity puts a preference fragment built from the preferences XML into its
 * layout. The fragment connects three checkboxes to pickers that store extra values in the app's
 * shared preferences. Turning on the screen-off box opens a number dialog for a delay value.
 * Turning on the on-at or off-at box opens a time picker, handled by the separate listener
 * classes, which save an H:MM string and rewrite that checkbox's title. Each label shows the
 * stored value when the screen is built.
 */
package com.melnerex.openwifiseeker.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.common.AppState;

public class MySettingActivity extends AppCompatActivity {

	/**
	 * Shows a dialog with a NumberPicker limited to min..max, starting at the int stored under
	 * key, or defaultValue if none is stored. OK writes the picked value back under key and
	 * formats it into titleResId, as the title when isTitle is true and as the summary otherwise.
	 * Closing the dialog without OK stores nothing. A null context returns before any dialog is
	 * built.
	 */
	static void showNumberPicker(Context context, final SharedPreferences preferences,
			final Preference preference, final int titleResId, int min, int max, String title, final String key, int defaultValue, final boolean isTitle) {

		if (context == null)
			return;

		final NumberPicker numberPicker = new NumberPicker(context);
		numberPicker.setMinValue(min);
		numberPicker.setMaxValue(max);
		numberPicker.setValue(preferences.getInt(key, defaultValue));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(numberPicker);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Clearing focus commits a value still being typed in the picker's text field, so
            // getValue returns it.
            numberPicker.clearFocus();
            preferences.edit().putInt(key,
                    numberPicker.getValue()).apply();
            if (isTitle)
                preference.setTitle(context.getString(titleResId,
                        numberPicker.getValue()));
            else
                preference.setSummary(context.getString(titleResId,
                        numberPicker.getValue()));
        });
		builder.create().show();
	}

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

            // All three pickers read and write this one SharedPreferences object, taken from the
            // app-wide settings.
            final SharedPreferences preferences = AppState.INSTANCE.getSettings().getPreferences().getSharedPreferences();

            final CheckBoxPreference offScreen = (CheckBoxPreference) findPreference("off_screen_off");
            // The summary shows the stored delay and falls back to 10, the same default the picker
            // uses; a stored 25, for example, is formatted into delay_wifi_off_info.
            offScreen.setSummary(getString(R.string.delay_wifi_off_info,
                    preferences.getInt("screen_off_timeout", 10)));
            // Only turning the box on opens the picker. Returning true accepts the change both
            // ways, so unchecking just clears the box and keeps the stored delay.
            offScreen.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    MySettingActivity.showNumberPicker(getActivity(),
                            preferences, offScreen, R.string.delay_wifi_off_info, 1,
                            60, getString(R.string.conf_wifi_off),
                            "screen_off_timeout", 10, false);
                }
                return true;
            });

            CheckBoxPreference onAt = (CheckBoxPreference) findPreference("on_at");
            // The titles show the stored times, defaulting to 8:00 and 22:00, which are the same
            // defaults the change listeners parse.
            onAt.setTitle(getString(
                    R.string.on_or_off_value,
                    preferences.getString("on_at_time", "8:00")));
            onAt.setOnPreferenceChangeListener(new OnAtChangeListener(this, preferences, onAt));

            CheckBoxPreference offAt = (CheckBoxPreference) findPreference("off_at");
            offAt.setTitle(getString(
                    R.string.on_or_off_value,
                    preferences.getString("off_at_time", "22:00")));
            offAt.setOnPreferenceChangeListener(new OffAtChangeListener(this, preferences, offAt));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status bar
		getWindow()
		.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);

        setContentView(R.layout.settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // replace puts a new SettingsFragment into the preferences container; it goes through the
        // platform fragment manager because PreferenceFragment is a platform fragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.preferences, new SettingsFragment())
                .commit();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
