/*
 * Switches Wi-Fi on and off from alarms that all target this receiver. applySettings reads the
 * default preferences, starts or stops the screen watcher service, and reschedules the two daily
 * alarms. onReceive then acts on each broadcast by its action string: screen events set or cancel
 * a one-shot Wi-Fi-off alarm, and the alarm actions switch Wi-Fi. The PendingIntents differ only
 * in action, so rebuilding one with the same action reaches the alarm already set, either to
 * cancel it or to replace it.
 */
package com.melnerex.openwifiseeker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.melnerex.openwifiseeker.common.MyScreenOnOff;

import java.util.Calendar;

/**
 * Signalled by MyScreenOnOff. With "off_screen_off" set, a screen going off schedules Wi-Fi off
 * after "screen_off_timeout" minutes; the screen coming back on cancels that and turns Wi-Fi on.
 * With "on_at" / "off_at" set, Wi-Fi is turned on / off each day at "on_at_time" / "off_at_time".
 */
public class MyAlarmReceiver extends BroadcastReceiver {
    /**
     * These are the action strings of the three alarms: alarm() turns each into its PendingIntent,
     * and onReceive branches on them.
     */
    static final String WIFI_OFF = "WIFI_OFF";
    static final String WIFI_ON_AT = "WIFI_ON_AT";
    static final String WIFI_OFF_AT = "WIFI_OFF_AT";

    /**
     * Starts or stops the screen watcher and sets or cancels the daily alarms as the settings say.
     */
    public static void applySettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent screenWatcher = new Intent(context, MyScreenOnOff.class);
        if (!preferences.getBoolean("off_screen_off", false)) {
            context.stopService(screenWatcher);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(screenWatcher);
        } else {
            context.startService(screenWatcher);
        }
        scheduleDaily(context, preferences.getBoolean("on_at", false), preferences.getString("on_at_time", "8:00"), WIFI_ON_AT);
        scheduleDaily(context, preferences.getBoolean("off_at", false), preferences.getString("off_at_time", "22:00"), WIFI_OFF_AT);
    }

    /**
     * time is "H:MM"; the first alarm is its next occurrence.
     */
    private static void scheduleDaily(Context context, boolean enabled, String time, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = alarm(context, action);
        // Cancelling first means a disabled alarm is cleared and an enabled one is replaced, not
        // scheduled twice.
        alarmManager.cancel(alarm);
        if (enabled) {
            // Expects "H:MM". Text without a colon throws ArrayIndexOutOfBoundsException, and a
            // part that is not a number throws NumberFormatException.
            String[] hourMinute = time.split(":");
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // At 23:00 with "22:00", today's 22:00 has passed, so the first alarm falls tomorrow
            // at 22:00. A time equal to now also moves to the next day.
            if (!at.after(Calendar.getInstance())) {
                at.add(Calendar.DAY_OF_YEAR, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
        }
    }

    private static PendingIntent alarm(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, MyAlarmReceiver.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PendingIntent wifiOff = alarm(context, WIFI_OFF);
        if ("SCREEN_OFF".equals(intent.getAction())) {
            if (preferences.getBoolean("off_screen_off", false)) {
                // Converts minutes to milliseconds. The long literal makes the product a long: the
                // default 10 gives 600000 ms.
                long delay = preferences.getInt("screen_off_timeout", 10) * 60000L;
                // Uses elapsed real time, which wall-clock changes do not shift. A repeated
                // SCREEN_OFF replaces the pending alarm, because it uses the same PendingIntent.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, wifiOff);
            }
        } else if ("SCREEN_ON".equals(intent.getAction())) {
            // This cancel runs even when "off_screen_off" has been cleared since the alarm was
            // set.
            alarmManager.cancel(wifiOff);
            if (preferences.getBoolean("off_screen_off", false)) {
                wifiManager.setWifiEnabled(true);
            }
        } else if (WIFI_OFF.equals(intent.getAction()) || WIFI_OFF_AT.equals(intent.getAction())) {
            // The one-shot screen-off alarm and the daily off alarm end the same way.
            wifiManager.setWifiEnabled(false);
        } else if (WIFI_ON_AT.equals(intent.getAction())) {
            wifiManager.setWifiEnabled(true);
        }
    }
}
