package com.melnerex.openwifiseeker.navigation;

import android.view.WindowManager;

import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.WiFiArCallbacks;

/**
 * Applied while any other view shows: the screen may turn off again.
 */
public class RadarViewCallback implements WiFiArCallbacks.WiFiArCallback {
    @Override
    public void onWifiArUpdate(WiFiAR wiFiAR) {
        // Clearing a flag that is not set has no effect, so this may run on every switch.
        wiFiAR.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
