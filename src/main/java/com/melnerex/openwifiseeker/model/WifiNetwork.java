package com.melnerex.openwifiseeker.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One access point from a scan. Two networks are equal when their BSSIDs are. A group head (see
 * ConnectionState) holds the other access points with its SSID as children.
 */
public class WifiNetwork {
    /**
     * Has an empty BSSID, so it equals every network built with an empty or null BSSID.
     */
    public static final WifiNetwork EMPTY = new WifiNetwork("", "", 0, 0, "");

    private final String ssid;
    private final String bssid;
    private final int frequency;
    private final int level;
    private final String capabilities;
    /**
     * Set when this object is built, not taken from the scan result.
     */
    private final long lastSeen = System.currentTimeMillis();
    /**
     * Returned as is by getChildren, so callers add and remove group members directly.
     */
    private final List<WifiNetwork> children = new ArrayList<>();
    private LatLng position;
    private boolean isNew;
    private boolean connected;

    public WifiNetwork(String ssid, String bssid, int frequency, int level, String capabilities) {
        // Nulls become "" so that equals, hashCode and the getters never meet a null.
        this.ssid = ssid == null ? "" : ssid;
        this.bssid = bssid == null ? "" : bssid;
        this.frequency = frequency;
        this.level = level;
        this.capabilities = capabilities == null ? "" : capabilities;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getCapabilities() {
        return capabilities;
    }

    /**
     * Received signal in dBm.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Signal quality from 0 (-100 dBm or less) to 100 (-50 dBm or more).
     */
    public double getSignal() {
        // 2 points a dBm above -100, clamped. For example, -70 dBm gives 60 and -40 dBm gives 100.
        return Math.max(0, Math.min(100, 2 * (level + 100)));
    }

    /**
     * Distance in metres estimated from the level by free-space path loss at the frequency (MHz).
     */
    public double getDistance() {
        // For example, 2412 MHz at -60 dBm gives 10^((27.55 - 67.65 + 60) / 20), about 9.9 m. The
        // sign of level is dropped, so +60 gives the same distance.
        return Math.pow(10.0, (27.55 - 20 * Math.log10(frequency) + Math.abs(level)) / 20.0);
    }

    public SecurityInfo.SecurityType getSecurityType() {
        return SecurityInfo.SecurityType.fromCapabilities(capabilities);
    }

    /**
     * The security and the signal, for a label under the SSID.
     */
    public String getDescription() {
        // Locale.ROOT keeps the digits and the minus sign ASCII whatever the device's language.
        return String.format(Locale.ROOT, "%s %d dBm", getSecurityType(), level);
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public List<WifiNetwork> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Only the BSSID counts, so a group head equals a lone entry with the same BSSID whatever
        // its SSID, signal or children.
        return o instanceof WifiNetwork && bssid.equals(((WifiNetwork) o).bssid);
    }

    @Override
    public int hashCode() {
        return bssid.hashCode();
    }
}
