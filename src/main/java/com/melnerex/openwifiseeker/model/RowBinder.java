/*
 * Binds one network to a list row, reusing the given view or inflating a new one. The connection
 * chooses the icon and the SSID's style, and child rows are indented.
 */
package com.melnerex.openwifiseeker.model;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.view.ViewLayout;

import java.util.Locale;

/**
 * Fills a network row (ViewLayout.VIEW): its icon, SSID and details; the connected network's row
 * is marked with the current-Wi-Fi icon and a bold purple SSID. Child rows are indented.
 */
public class RowBinder {

    public View bind(View convertView, ViewGroup parent, WifiNetwork network, WifiConnection connection, boolean isChild) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(ViewLayout.VIEW.getLayoutRes(), parent, false);
        // A null connection, or one not connected, leaves every row unmarked; otherwise only the
        // row with the same BSSID is marked.
        boolean connected = connection != null && connection.isConnected()
                && network.getBssid().equals(connection.getBssid());

        ImageView icon = row.findViewById(R.id.wifi_icon);
        // The current-Wi-Fi icon wins over the open or lock icon.
        if (connected) {
            icon.setImageResource(R.drawable.wifi3d_current);
        } else if (network.getSecurityType() == SecurityInfo.SecurityType.NONE) {
            icon.setImageResource(R.drawable.wifi3d_free);
        } else {
            icon.setImageResource(R.drawable.wifi3d_lock);
        }

        TextView ssid = row.findViewById(R.id.ssid);
        // A child shares its head's SSID, so its BSSID tells it apart.
        ssid.setText(isChild ? network.getBssid() : network.getSsid());
        // Style and colour are set on both branches because a reused row may still carry the
        // previous network's look.
        ssid.setTypeface(null, connected ? Typeface.BOLD : Typeface.NORMAL);
        ssid.setTextColor(ContextCompat.getColor(parent.getContext(), connected ? R.color.purple : R.color.row_text));

        ((TextView) row.findViewById(R.id.details)).setText(String.format(Locale.ROOT, "%s  %d dBm  %d MHz  %.0f m",
                network.getSecurityType(), network.getLevel(), network.getFrequency(), network.getDistance()));

        int indent = isChild ? parent.getResources().getDimensionPixelSize(R.dimen.child_indent) : 0;
        // The start padding is reset for head rows too, in case a reused row was a child.
        row.setPaddingRelative(indent, row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
        return row;
    }
}
