/*
 * Joins a scanned network in one of three ways: a saved configuration with the same quoted SSID is
 * enabled; an open network gets a new configuration that is added and enabled; a secured one gets
 * a configuration with its key management set and is handed to WifiPasswordDialog, which asks for
 * the key. Every direct join goes through join, which switches the connection over to that
 * network.
 */
package com.melnerex.openwifiseeker.common;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.fragment.app.FragmentActivity;

import com.melnerex.openwifiseeker.dialog.WifiPasswordDialog;
import com.melnerex.openwifiseeker.model.SecurityInfo;
import com.melnerex.openwifiseeker.model.WifiNetwork;

import java.util.List;

/**
 * Joins a network: a saved one is enabled, an open one is added and enabled, and for a secured
 * one WifiPasswordDialog asks for the key.
 */
public class NetworkConnector {
    private final WifiManager wifiManager;

    NetworkConnector(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * finishHost: the dialog closes the activity once done.
     */
    public void connect(WifiNetwork network, FragmentActivity activity, boolean finishHost) {
        // Configured SSIDs hold a text SSID in double quotes, so saved entries are matched against
        // the quoted form.
        String quotedSsid = "\"" + network.getSsid() + "\"";
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        // A null list counts as no saved networks, and a new configuration is built.
        if (saved != null) {
            for (WifiConfiguration config : saved) {
                if (quotedSsid.equals(config.SSID)) {
                    join(config.networkId);
                    return;
                }
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quotedSsid;
        SecurityInfo.SecurityType type = network.getSecurityType();
        if (type == SecurityInfo.SecurityType.NONE) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            join(wifiManager.addNetwork(config));
            return;
        }
        // WEP and WPS get no key management with open and shared authentication; every other
        // secured type is set up as WPA-PSK.
        if (type == SecurityInfo.SecurityType.WEP || type == SecurityInfo.SecurityType.WPS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        WifiPasswordDialog dialog = WifiPasswordDialog.newInstance(network);
        dialog.setConfig(config);
        // Only with finishHost does the dialog get the activity, so it can close it once done.
        if (finishHost) {
            dialog.setHost(activity);
        }
        dialog.show(activity.getSupportFragmentManager(), "password");
    }

    private void join(int networkId) {
        // addNetwork reports failure as -1, and then nothing is joined.
        if (networkId != -1) {
            wifiManager.disconnect();
            // The true argument disables the other configured networks, so the device connects to
            // this one.
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }
}
