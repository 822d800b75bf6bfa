package com.melnerex.openwifiseeker.model;

import java.util.Locale;

/**
 * Helpers for the forms in which WifiManager gives SSIDs, addresses and security.
 */
public final class SecurityInfo {

    public enum SecurityType {
        NONE, WEP, WPS, WPA, WPA2;

        /**
         * From a scan result's capabilities, e.g. "[WPA2-PSK-CCMP][WPS][ESS]"; the strongest
         * named scheme wins.
         */
        public static SecurityType fromCapabilities(String capabilities) {
            String caps = capabilities == null ? "" : capabilities.toUpperCase(Locale.ROOT);
            // Order matters: "WPA2" contains "WPA", so it is checked first, and RSN counts as
            // WPA2. WPS is checked last, so "[WPA2-PSK-CCMP][WPS]" gives WPA2.
            if (caps.contains("WPA2") || caps.contains("RSN")) {
                return WPA2;
            } else if (caps.contains("WPA")) {
                return WPA;
            } else if (caps.contains("WEP")) {
                return WEP;
            } else if (caps.contains("WPS")) {
                return WPS;
            }
            return NONE;
        }
    }

    private SecurityInfo() {
    }

    /**
     * Drops the quotes WifiManager puts around an SSID given as text.
     */
    public static String normalizeSsid(String ssid) {
        // The length check keeps a lone quote from counting as both the opening and closing quote.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * An IPv4 address as WifiInfo gives it (first byte lowest) in dotted form.
     */
    public static String formatIpAddress(int ipAddress) {
        return String.format(Locale.ROOT, "%d.%d.%d.%d", ipAddress & 0xff, (ipAddress >> 8) & 0xff,
                (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
    }
}
