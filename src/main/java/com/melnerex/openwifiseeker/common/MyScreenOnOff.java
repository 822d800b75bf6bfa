/*
 * A Service that watches screen on and off broadcasts and relays them to MyAlarmReceiver as
 * explicit "SCREEN_OFF" and "SCREEN_ON" broadcasts. On Android O and later, onCreate makes it a
 * foreground service with a notification on its own channel. onStartCommand registers one
 * ScreenStateReceiver, kept in a static field so repeated starts do not register it twice, and
 * onDestroy unregisters it. When the system restarts the service with a null intent, it checks
 * whether the screen is already off and sends SCREEN_OFF, since the off event may have been
 * missed.
 */
package com.melnerex.openwifiseeker.common;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Display;

import androidx.core.app.NotificationCompat;

import com.melnerex.openwifiseeker.receiver.MyAlarmReceiver;

public class MyScreenOnOff extends Service {

    /**
     * Static, so it is shared across service instances; null means no receiver is registered.
     */
    private static BroadcastReceiver screenReceiver;

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @SuppressWarnings("deprecation")
    private static boolean isAnyDisplayOn(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            boolean isScreenOn = display.getState() != Display.STATE_OFF;
            if (isScreenOn) return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            // A foreground notification without a small icon is refused, and the app with it.
            notificationBuilder.setSmallIcon(getApplicationInfo().icon);
            Notification notification = notificationBuilder.build();
            // The notification id passed to startForeground must not be 0.
            startForeground(10000, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws, hence the catch. The field is
        // cleared afterwards so the next start registers again.
        if (null != screenReceiver) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        screenReceiver = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Screen on and off broadcasts reach only receivers registered in code, not in the
        // manifest, so the service must stay alive to hear them.
        if (null == screenReceiver) {
            screenReceiver = new ScreenStateReceiver();
            // register receiver that handles screen on and screen off logic
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        }
        // With START_STICKY, a restart after the process is killed comes with a null intent.
        if (null == intent) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean screenOn;
            // Below API 20, PowerManager.isScreenOn is the only check available here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = isAnyDisplayOn(this);
            else
                screenOn = powerManager.isScreenOn();

            if (!screenOn) {
                Intent screenOff = new Intent(this, MyAlarmReceiver.class).setAction("SCREEN_OFF");
                sendBroadcast(screenOff);
            }
        }
        // sticky: the system restarts the service after it is killed
        return Service.START_STICKY;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendBroadcast(new Intent(context, MyAlarmReceiver.class).setAction("SCREEN_OFF"));
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // ignore screen-on while the keyguard is still showing
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Nothing is sent while locked, and no other broadcast here reports the unlock.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    return; // locked, do nothing
                }
                sendBroadcast(new Intent(context, MyAlarmReceiver.class).setAction("SCREEN_ON"));
            }
        }
    }

}
