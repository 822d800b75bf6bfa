/*
 * Calls WifiScanner.update on a Handler over and over: the first run comes 1 s after start, and
 * each run then reschedules itself after the settings' seeker period in seconds. scheduleNext
 * removes pending posts first, so at most one run is queued, and stop cancels it.
 */
package com.melnerex.openwifiseeker.common;

import android.os.Handler;

public class PeriodicScanner implements Runnable {
    private final SettingsManager settings;
    private final WifiScanner wifiScanner;
    private final Handler handler;

    public PeriodicScanner(WifiScanner wifiScanner, Handler handler, SettingsManager settings, boolean startNow) {
        this.wifiScanner = wifiScanner;
        this.handler = handler;
        this.settings = settings;
        if (startNow) {
            start();
        }
    }

    private void scheduleNext(int delayMillis) {
        stop();
        handler.postDelayed(this, delayMillis);
    }

    public void start() {
        scheduleNext(1000);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        wifiScanner.update();
        // The period is read again on each run, so a change takes effect from the next cycle; a
        // period of 10 gives 10000 ms.
        scheduleNext(settings.getSeekerPeriod() * 1000);
    }
}
