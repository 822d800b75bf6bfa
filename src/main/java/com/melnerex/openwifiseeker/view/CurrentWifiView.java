/*
 * Shows or hides the current-connection bar on every scan callback. When the reported Wi-Fi
 * connection is connected, the bar is made visible and its icon and text are filled in. The
 * captive portal handler is then asked to check the connection's address. Otherwise the bar is
 * hidden and the handler's URL is cleared. The handler is created once in the constructor and
 * shared by all callbacks, so its state carries over from one scan to the next.
 */
package com.melnerex.openwifiseeker.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.callbacks.GroupCallback;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.web.CaptivePortalHandler;

import java.util.Locale;

public class CurrentWifiView implements GroupCallback {

    /**
     * Activity whose layout holds the bar; the bar's views are looked up through it again on each
     * update instead of being cached.
     */
    private final WiFiAR wifiActivity;
    private final CaptivePortalHandler portalHandler;

    public CurrentWifiView(final WiFiAR wifiActivity) {
        this.wifiActivity = wifiActivity;
        this.portalHandler = new CaptivePortalHandler(wifiActivity);
    }

    private void updateConnection(final ConnectionState connectionState) {

        final View currentWifiView = wifiActivity.findViewById(R.id.currentWifi);

        if (connectionState.getWifiConnection().isConnected()) {
            currentWifiView.setVisibility(View.VISIBLE);
            showConnectedWifi(currentWifiView, connectionState);
            // Only the connected branch passes an address to the portal handler; the other branch
            // clears it, so the handler is told each time the connection is gone.
            portalHandler.checkUrl(connectionState.getWifiConnection().getAddress());
        } else {
            currentWifiView.setVisibility(View.GONE);
            portalHandler.clearUrl();
        }
    }

    private void showConnectedWifi(final View currentWifiView, final ConnectionState connectionState) {
        final ImageView wifiIcon = currentWifiView.findViewById(R.id.wifi_connected);
        wifiIcon.setVisibility(View.VISIBLE);
        // The purple tint is resolved through the app-wide context held by AppState, not through
        // the activity.
        wifiIcon.setColorFilter(ContextCompat.getColor(AppState.INSTANCE.getContext(), R.color.purple));

        final String ssid = connectionState.getWifiNetwork().getSsid();

        final int speed = connectionState.getWifiConnection().getLinkSpeed();
        // A link speed of -1 leaves the speed part empty, so SSID "Cafe" shows as "Cafe - ", while
        // a speed of 54 shows "Cafe - 54Mbps"; Locale.ENGLISH keeps the digits the same whatever
        // the device locale.
        final String speedExpression = speed == -1 ? "" : String.format(Locale.ENGLISH, "%d%s", speed, "Mbps");
        ((TextView) currentWifiView.findViewById(R.id.current_ssid)).setText(String.format("%s - %s", ssid, speedExpression));
    }

    @Override
    public void onScanResult(final ConnectionState connectionState) {
        // Every scan result refreshes the current connection bar.
        updateConnection(connectionState);
    }
}
