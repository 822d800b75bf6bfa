/*
 * Opens the settings screen from WiFiAR and taps its preference rows by position. Each test then
 * checks what the dialogs store and what they show. `tap` clicks a row of the preference ListView.
 * `pick` and `click` answer the dialog that the tap opened. Each helper idles the main looper, so
 * the stored values can be read right after it returns.
 */
package com.melnerex.openwifiseeker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.common.SettingsManager;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void eachSettingChangedIsStoredAndReadBack() {
		// The defaults read below are camera view, a 10 s seeker period and buildings on.
		TestDevice.set(null);
		MySettingActivity screen = openSettings();
		SettingsManager settings = AppState.INSTANCE.getSettings();
		assertEquals(ActionMenuInfo.CAMERA_VIEW, settings.getInitialView());
		assertEquals(10, settings.getSeekerPeriod());
		assertTrue(settings.isBuildingEnabled());

		// Rows 0 to 2 are initial view, seeker period and buildings, in that order.
		tap(screen, 0);
		// Item 2 of the initial-view list is LIST_VIEW.
		pick(2);
		assertEquals(ActionMenuInfo.LIST_VIEW, settings.getInitialView());
		tap(screen, 1);
		// Item 2 of the period list turns the 10 s default into 30 s.
		pick(2);
		assertEquals(30, settings.getSeekerPeriod());
		// Row 2 is a checkbox, so a tap alone flips buildings off with no dialog.
		tap(screen, 2);
		assertFalse(settings.isBuildingEnabled());

		// a listener added to the settings hears no change once the listeners are removed
		List<String> changed = new ArrayList<>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> changed.add(key);
		settings.addPreferenceListener(listener);
		// Removing the listeners also drops the one just added, so the tap below changes the box
		// without any key being recorded.
		settings.removePreferenceListeners();
		tap(screen, 2);
		assertEquals(List.of(), changed);
	}

	@Test
	public void theScreenOffBoxAsksTheTimeoutAndTheTimePickersSetTheTimes() {
		TestDevice.set(null);
		MySettingActivity screen = openSettings();
		SharedPreferences preferences = AppState.INSTANCE.getSettings().getPreferences().getSharedPreferences();
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preferences);

		// Row 3 opens a number-picker dialog for the screen-off timeout before its box is checked.
		tap(screen, 3);
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = (NumberPicker) shadowOf(timeout).getView();
		assertEquals(1, picker.getMinValue());
		assertEquals(60, picker.getMaxValue());
		assertEquals(10, picker.getValue());
		// Picking 25 inside the 1 to 60 range, then confirming, stores the box as checked and the
		// timeout as 25. The summary text then includes the 25.
		picker.setValue(25);
		click(timeout, AlertDialog.BUTTON_POSITIVE);
		assertTrue(preferences.getBoolean("off_screen_off", false));
		assertEquals(25, preferences.getInt("screen_off_timeout", 0));
		assertEquals(screen.getString(R.string.delay_wifi_off_info, 25), fragment.findPreference("off_screen_off").getSummary());

		tap(screen, 4);
		TimePickerDialog onAt = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is stored as hour and zero-padded minute, so 7 and 5 give "7:05". The row title
		// reads "At 7:05".
		onAt.updateTime(7, 5);
		click(onAt, TimePickerDialog.BUTTON_POSITIVE);
		assertEquals("7:05", preferences.getString("on_at_time", null));
		assertEquals("At 7:05", fragment.findPreference("on_at").getTitle().toString());

		tap(screen, 5);
		TimePickerDialog offAt = (TimePickerDialog) ShadowDialog.getLatestDialog();
		offAt.updateTime(23, 45);
		click(offAt, TimePickerDialog.BUTTON_POSITIVE);
		assertEquals("At 23:45", fragment.findPreference("off_at").getTitle().toString());
		assertTrue(preferences.getBoolean("off_at", false));
		// A tap on a checked box unchecks it without a dialog, and the next tap opens the time
		// picker again.
		tap(screen, 5); // unchecks
		tap(screen, 5);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).cancel();
		// Cancelling the picker leaves the box unchecked and keeps the 23:45 stored earlier.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("a cancelled time leaves the box unchecked", ((CheckBoxPreference) fragment.findPreference("off_at")).isChecked());
		assertEquals("23:45", preferences.getString("off_at_time", null));
	}

	/**
	 * Settings can only be reached through a launched and granted WiFiAR, from its SETTINGS menu
	 * entry.
	 */
	private static MySettingActivity openSettings() {
		WiFiAR activity = TestDevice.launchAndGrant().get();
		MySettingActivity screen = TestDevice.open(activity, ActionMenuInfo.SETTINGS, MySettingActivity.class).get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Taps the preference at this row of the settings list.
	 */
	private static void tap(MySettingActivity screen, int row) {
		ListView list = screen.findViewById(android.R.id.list);
		// The row index is passed as both position and id, and no view is needed.
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(int item) {
		// Chooses an entry of the latest list dialog by its index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		// Presses a dialog button and lets its handlers run before the caller reads the stored
		// values.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
