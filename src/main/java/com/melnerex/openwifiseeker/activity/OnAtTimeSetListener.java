/*
 * Saves the time chosen in the on-at picker as an H:MM string and shows that time in the checkbox
 * title.
 */
package com.melnerex.openwifiseeker.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.melnerex.openwifiseeker.R;

class OnAtTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final OnAtChangeListener listener;

    OnAtTimeSetListener(OnAtChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Minutes below 10 get a leading zero, so hour 8 and minute 5 become 8:05 rather than 8:5;
        // the hour is not padded. The title below uses the same format.
        listener.preferences.edit().putString(
                "on_at_time",
                hourOfDay
                        + ":"
                        + (minute < 10 ? "0"
                        + minute : minute)
        ).apply();

        listener.preference.setTitle(listener.fragment.getString(R.string.on_or_off_value,
                hourOfDay
                        + ":"
                        + (minute < 10 ? "0" + minute
                        : minute)));
    }
};
