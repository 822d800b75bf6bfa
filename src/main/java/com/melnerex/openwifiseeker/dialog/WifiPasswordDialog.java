/*
 * Shows a dialog titled with a network's SSID and its capability string, takes a password and
 * writes it into a WifiConfiguration given by the caller before asking WifiManager to add and
 * connect to that network. newInstance stores the SSID and capabilities in the fragment arguments.
 * setConfig must supply the configuration, and setHost may supply an activity to finish, both
 * before OK is pressed. On OK the security type parsed from the capabilities decides whether the
 * text becomes the first WEP key or the pre-shared key, and a failed add falls back to
 * findNetworkId. Both buttons clear config, dismiss the dialog and finish the host.
 */
package com.melnerex.openwifiseeker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.SecurityInfo;
import com.melnerex.openwifiseeker.model.WifiNetwork;

import java.util.List;

/**
 * Input network password
 */
public class WifiPasswordDialog extends androidx.fragment.app.DialogFragment {
    protected WifiConfiguration config;
    protected androidx.fragment.app.FragmentActivity host;

    /**
     * Returns the networkId of the first configured network whose SSID equals the given one,
     * ignoring case, or -1 when nothing matches or no list is available.
     */
    private int findNetworkId(String SSID) {
        //find the network within the already configured networks
        WifiManager wifiManager = (WifiManager) AppState.INSTANCE.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks can return null, for example while Wi-Fi is off, which the check
        // below guards against.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                if (SSID.equalsIgnoreCase(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Only the SSID and capabilities go into the Bundle; config and host are plain fields, so they
     * must be set on each instance and are null if the system recreates the fragment.
     */
    public static WifiPasswordDialog newInstance(WifiNetwork network) {
        WifiPasswordDialog dialog = new WifiPasswordDialog();
        Bundle args = new Bundle();
        args.putString("ssid", network.getSsid());
        args.putString("capabilities", network.getCapabilities());
        dialog.setArguments(args);
        return dialog;
    }

    public void setConfig(WifiConfiguration config) {
        this.config = config;
    }

    public void setHost(androidx.fragment.app.FragmentActivity host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held as final so both button listeners can dismiss it.
        final Dialog dialog = getDialog();
        View v = inflater.inflate(R.layout.dialog, container);

        dialog.setTitle(getArguments().getString("ssid"));

        TextView textView = v.findViewById(R.id.security);
        textView.setText(getArguments().getString("capabilities"));

        Button ok_button = v.findViewById(R.id.ok_button);
        final EditText editPassword = v.findViewById(R.id.edit_password);
        CheckBox show_password = v.findViewById(R.id.show_password);
        show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Input type and transformation are switched together: a null transformation shows
                // the text as typed, PasswordTransformationMethod masks it again.
                if (isChecked) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editPassword.setTransformationMethod(null);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from filling the key or from WifiManager, including a null config
                // when setConfig was not called, is swallowed, and the dialog stays open because
                // dismiss is not reached.
                try {
                    // WPS is handled like WEP; any other type leaves the keys in config unchanged
                    // and the network is added as supplied.
                    SecurityInfo.SecurityType type = SecurityInfo.SecurityType.fromCapabilities(getArguments().getString("capabilities"));
                    if (type == SecurityInfo.SecurityType.WEP || type == SecurityInfo.SecurityType.WPS) {
                        // A key of 10, 26 or 58 hex digits (a 40, 104 or 232 bit hex key) is passed
                        // bare; anything else, such as a 5 or 13 character key, is wrapped in double
                        // quotes so it is read as an ASCII key. An empty password fails the match
                        // and becomes a pair of quotes.
                        if (editPassword.getText().toString().matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
                            config.wepKeys[0] = editPassword.getText().toString();
                        } else {
                            config.wepKeys[0] = "\"".concat(editPassword.getText().toString().concat("\""));
                        }
                    } else if (type == SecurityInfo.SecurityType.WPA || type == SecurityInfo.SecurityType.WPA2) {
                        // The passphrase is always quoted, so typing secret stores "secret",
                        // including text that looks like hex.
                        config.preSharedKey = "\"" + editPassword.getText().toString() + "\"";
                    }
                    WifiManager wifiManager = (WifiManager) AppState.INSTANCE.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    //add the network and capture its id
                    int networkId = -1;
                    try {
                        networkId = wifiManager.addNetwork(config);
                    } catch (Exception e) {
                        //ignore
                    }

                    //if adding failed, look for an already configured network with this SSID
                    if (networkId == -1) networkId = findNetworkId(config.SSID);

                    //if the network is configured, enable it
                    if (networkId != -1) {
                        // enableNetwork with true also disables the other configured networks, so
                        // the reconnect that follows goes to this one.
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                    }
                    config = null;
                    dialog.dismiss();
                    // Without a host only the dialog closes.
                    if (host != null)
                        host.finish();
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        Button cancel_button = v.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    config = null;
                    dialog.dismiss();
                    if (host != null)
                        host.finish();
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        return v;
    }
}
