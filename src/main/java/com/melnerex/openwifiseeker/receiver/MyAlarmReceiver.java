package com.melnerex.openwifiseeker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Signalled by MyScreenOnOff. With "off_screen_off" set, a screen going off schedules Wi-Fi off
 * after "screen_off_timeout" minutes; the screen coming back on cancels that and turns Wi-Fi on.
 */
public class MyAlarmReceiver extends BroadcastReceiver {
    static final String WIFI_OFF = "WIFI_OFF";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PendingIntent wifiOff = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MyAlarmReceiver.class).setAction(WIFI_OFF), PendingIntent.FLAG_IMMUTABLE);
        if ("SCREEN_OFF".equals(intent.getAction())) {
            if (preferences.getBoolean("off_screen_off", false)) {
                long delay = preferences.getInt("screen_off_timeout", 10) * 60000L;
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, wifiOff);
            }
        } else if ("SCREEN_ON".equals(intent.getAction())) {
            alarmManager.cancel(wifiOff);
            if (preferences.getBoolean("off_screen_off", false)) {
                wifiManager.setWifiEnabled(true);
            }
        } else if (WIFI_OFF.equals(intent.getAction())) {
            wifiManager.setWifiEnabled(false);
        }
    }
}
