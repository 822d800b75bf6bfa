/*
 * Holds one Wi-Fi connection's details as immutable values. The shared EMPTY instance stands for
 * no connection, and isConnected tells it apart by identity.
 */
package com.melnerex.openwifiseeker.model;

/**
 * The current Wi-Fi connection; EMPTY when there is none.
 */
public class WifiConnection {
    public static final WifiConnection EMPTY = new WifiConnection("", "", "", -1);

    private final String ssid;
    private final String bssid;
    private final String address;
    private final int linkSpeed;

    public WifiConnection(String ssid, String bssid, String address, int linkSpeed) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.address = address;
        this.linkSpeed = linkSpeed;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getAddress() {
        return address;
    }

    /**
     * In Mbps, -1 when unknown.
     */
    public int getLinkSpeed() {
        return linkSpeed;
    }

    public boolean isConnected() {
        // Compares by reference, so only EMPTY itself counts as disconnected; a separate instance
        // built with the same blank values and -1 still reports connected.
        return this != EMPTY;
    }
}
