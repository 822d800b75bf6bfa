/*
 * Two shared WiFiArCallback instances, one for the radar view and one for the camera view, are
 * created once when the class loads. Callers hand the WiFiAR activity to onWifiArUpdate.
 */
package com.melnerex.openwifiseeker.common;

import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.navigation.CameraViewCallback;
import com.melnerex.openwifiseeker.navigation.RadarViewCallback;

public class WiFiArCallbacks {
    public static final WiFiArCallback radarViewCallback = new RadarViewCallback();
    public static final WiFiArCallback cameraViewCallback = new CameraViewCallback();

    public interface WiFiArCallback {
        void onWifiArUpdate(WiFiAR wiFiAR);
    }
}
