package com.melnerex.openwifiseeker.common;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.model.WifiNetwork;

/**
 * Shows a network's details: its SSID as the title, then its security, signal and distance, with
 * a button that connects to it through the NetworkConnector.
 */
public class DialogHelper {
    private final NetworkConnector connector;

    DialogHelper(NetworkConnector connector) {
        this.connector = connector;
    }

    /**
     * finishHost is handed on to the connector.
     */
    public void showNetworkInfo(WifiNetwork network, FragmentActivity activity, boolean finishHost) {
        // network_info takes the security type, level and distance, in that order. Connecting
        // happens only on the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(network.getSsid())
                .setMessage(activity.getString(R.string.network_info, network.getSecurityType(),
                        network.getLevel(), network.getDistance()))
                .setPositiveButton(R.string.connect, (dialog, which) -> connector.connect(network, activity, finishHost))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
