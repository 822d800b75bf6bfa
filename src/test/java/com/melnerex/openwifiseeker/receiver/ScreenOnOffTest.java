/*
 * Drives the screen-off and timed Wi-Fi features through saved preferences, broadcasts and
 * Robolectric's alarm manager. Saving the screen-off setting starts the foreground service, whose
 * receiver sets a timeout alarm when the screen turns off. When that alarm fires Wi-Fi turns off,
 * and the next screen-on turns it back on and cancels any timeout still pending. The on-at and
 * off-at settings schedule daily alarms at their next times of day. Each alarm is fired by sending
 * its PendingIntent and idling the main looper.
 */
package com.melnerex.openwifiseeker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.common.MyScreenOnOff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnOffTest {

	@Test
	public void withTheSettingOnTheScreenOffTimeoutTurnsWifiOffAndScreenOnBackOn() {
		// Both tests start from TestDevice.set and launchAndGrant before changing any preference.
		Application app = TestDevice.set(null);
		TestDevice.launchAndGrant();
		// The timeout value is in minutes, as the 5 * 60000 ms check below shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("screen_off_timeout", 5).putBoolean("off_screen_off", true).commit();
		// Committing the preference is what starts the service; the test takes its intent and
		// builds the service from it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyScreenOnOff.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		MyScreenOnOff service = Robolectric.buildService(MyScreenOnOff.class, started).create().startCommand(0, 1).get();
		assertNotNull("the foreground notification has its small icon", shadowOf(service).getLastForegroundNotification().getSmallIcon());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast before the alarm is read.
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm timeout = alarms.getNextScheduledAlarm();
		// Robolectric's clock does not move on its own, so the trigger time is exactly now plus 5
		// minutes.
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60000, timeout.getTriggerAtMs());
		assertTrue(wifi.isWifiEnabled());
		fire(timeout);
		assertFalse(wifi.isWifiEnabled());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());

		// The screen turns on again before the timeout fires.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("screen on cancels the timeout", alarms.getScheduledAlarms().isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("off_screen_off", false).commit();
		// Turning the setting off stops the service.
		assertEquals(MyScreenOnOff.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theOnAndOffAlarmsSwitchWifiAtTheirTimes() {
		Application app = TestDevice.set(null);
		TestDevice.launchAndGrant();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("on_at", true).putString("on_at_time", "7:30")
				.putBoolean("off_at", true).putString("off_at_time", "23:15").commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Enabling both settings leaves one alarm each.
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm on = alarm(alarms, MyAlarmReceiver.WIFI_ON_AT);
		ScheduledAlarm off = alarm(alarms, MyAlarmReceiver.WIFI_OFF_AT);
		// The first 7:30 after now, today or tomorrow, as computed by next.
		assertEquals(next(7, 30), on.getTriggerAtMs());
		assertEquals(next(23, 15), off.getTriggerAtMs());
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, on.getIntervalMs());

		fire(off);
		assertFalse(wifi.isWifiEnabled());
		fire(on);
		assertTrue(wifi.isWifiEnabled());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("off_at", false).commit();
		// Disabling off_at cancels only its own alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/**
	 * Finds the alarm by the action of the intent saved in its PendingIntent; an AssertionError
	 * names the action when none matches.
	 */
	private static ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		throw new AssertionError(action + " is not scheduled");
	}

	/**
	 * Gives today at hour:minute:00.000, moved to tomorrow when that is not after now; at 23:20,
	 * next(23, 15) is 23:15 tomorrow.
	 */
	private static long next(int hour, int minute) {
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		if (!at.after(Calendar.getInstance())) {
			at.add(Calendar.DAY_OF_YEAR, 1);
		}
		return at.getTimeInMillis();
	}

	/**
	 * Sends the alarm's intent as the system would, turns a cancelled PendingIntent into a test
	 * failure, and idles so the receiver runs before the caller checks Wi-Fi.
	 */
	private static void fire(ScheduledAlarm alarm) {
		try {
			alarm.operation.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
