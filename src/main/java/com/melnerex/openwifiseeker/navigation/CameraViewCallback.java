package com.melnerex.openwifiseeker.navigation;

import android.view.WindowManager;

import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.WiFiArCallbacks;

/**
 * Applied while the camera view shows: the screen stays on, as the device is held up to look.
 */
public class CameraViewCallback implements WiFiArCallbacks.WiFiArCallback {
    @Override
    public void onWifiArUpdate(WiFiAR wiFiAR) {
        // Stays set until RadarViewCallback clears it when another view is chosen.
        wiFiAR.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
