/*
 * Reacts to the on-at checkbox. When the box is being turned on, it opens a 24-hour time picker
 * set to the stored on time. It also attaches listeners that save the chosen time or untick the
 * box on cancel. Both of those listeners read the fragment, preferences and checkbox from this
 * object's fields. Returning true accepts the change whether the box goes on or off.
 */
package com.melnerex.openwifiseeker.activity;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.melnerex.openwifiseeker.R;

class OnAtChangeListener implements Preference.OnPreferenceChangeListener {

    final MySettingActivity.SettingsFragment fragment;
    final SharedPreferences preferences;
    final CheckBoxPreference preference;

    OnAtChangeListener(MySettingActivity.SettingsFragment fragment, SharedPreferences preferences, CheckBoxPreference preference) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if ((Boolean) newValue) {

            String val = preferences.getString("on_at_time", "8:00");
            // The stored value has the form H:MM, so the default 8:00 splits into 8 and 0, which
            // become the picker's starting hour and minute.
            String[] values = val.split(":");

            TimePickerDialog timePicker = new TimePickerDialog(
                    fragment.getActivity(),
                    new OnAtTimeSetListener(this),
                    Integer.parseInt(values[0]),
                    Integer.parseInt(values[1]), true);

            timePicker.setOnCancelListener(new OnAtCancelListener(this));

            timePicker.setTitle(fragment.getString(R.string.conf_wifi_on));
            timePicker.show();
        }
        return true;
    }
}
