/*
 * Runs Wi-Fi scans, turns the platform results into a ConnectionState, keeps it and hands it to
 * registered GroupCallback listeners. A PeriodicScanner created in the constructor drives repeated
 * scans through start and stop, while update, startScan and refresh scan at once. scan optionally
 * turns Wi-Fi on, throttles startScan, and reads results, connection info and saved networks;
 * buildScanResult then combines them. buildNetworks places each network around the current
 * location and compares it with the previous scanResult to set its new flag, so scanResult is both
 * the output of one scan and an input to the next.
 */
package com.melnerex.openwifiseeker.common;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import com.melnerex.openwifiseeker.callbacks.GroupCallback;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.SecurityInfo;
import com.melnerex.openwifiseeker.model.WifiConnection;
import com.melnerex.openwifiseeker.model.WifiNetwork;

import org.apache.commons.lang3.builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class WifiScanner {
    private final WifiManager wifiManager;
    /**
     * Time in milliseconds of the last startScan request; starting at 0 makes the first throttle
     * check pass.
     */
    private long lastScanTime = 0L;
    /**
     * Starts as ConnectionState.EMPTY so buildNetworks has a previous network list to read on the
     * first scan.
     */
    private ConnectionState scanResult;
    private final List<GroupCallback> listeners = new ArrayList<>();
    private PeriodicScanner scanHandler;
    /**
     * When true, scan tries to bring Wi-Fi up if it is off.
     */
    private boolean autoEnable;

    public WifiScanner(final WifiManager wifiManager,
                       final Handler handler,
                       final SettingsManager settings,
                       boolean autoEnable) {
        this.wifiManager = wifiManager;
        this.scanResult = ConnectionState.EMPTY;
        this.scanHandler = new PeriodicScanner(this, handler, settings, autoEnable);
        this.autoEnable = autoEnable;
    }

    private void scan() {
        // These defaults are what buildScanResult receives for any step not reached before an
        // exception: an empty scan list, plus nulls that buildConnection and buildSsids turn into
        // WifiConnection.EMPTY and an empty list.
        List<ScanResult> scanResultList = new ArrayList<>();
        List<WifiConfiguration> configuredNetworks = null;
        WifiInfo wifiInfo = null;
        try {
            // Assure the wifi is enabled
            if (!this.wifiManager.isWifiEnabled() && autoEnable) {
                // If the android version is >= 10, the wifi can't be enabled by the application
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // We open a panel on wifi settings
                    Intent intentWifi = new Intent(Settings.Panel.ACTION_WIFI);
                    // FLAG_ACTIVITY_NEW_TASK is required because the panel is started from the
                    // application context rather than from an Activity.
                    intentWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    AppState.INSTANCE.getContext().startActivity(intentWifi);
                } else {
                    // If the android version is < 10 we enable wifi by the application
                    this.wifiManager.setWifiEnabled(true);
                }
            }

            // Starts a new wifi scan if the api version allows and wasn't asked within the last 35 seconds
            long newScanTime = java.util.Calendar.getInstance().getTimeInMillis();
            // Below Android P every call requests a scan. From P on, a request is made only after
            // more than 35000 ms: a last request at 10000 and a call at 40000 gives 30000, so no
            // scan is requested and the cached results are read instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || newScanTime - this.lastScanTime > 35000) {
                this.lastScanTime = newScanTime;
                this.wifiManager.startScan();
            }

            // Scan results
            scanResultList = this.wifiManager.getScanResults();
            for (int i = 0; i < scanResultList.size(); i++) {
            }

            // Current connection
            wifiInfo = this.wifiManager.getConnectionInfo();

            // If the ACCESS_FINE_LOCATION is not granted, we cannot run a wifi analysis
            if (ContextCompat.checkSelfPermission(AppState.INSTANCE.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                // Without fine location permission, scan ends here before the results are
                // compiled, so scanResult and the connected flags keep their values from the last
                // full scan, and update notifies listeners with that earlier state.
                return;
            }

            // Connection history
            configuredNetworks = this.wifiManager.getConfiguredNetworks();
        } catch (Exception ex) {
            // A failure is only printed; execution continues and builds a result from whatever was
            // read before it.
            ex.printStackTrace();
        }

        // Compile results
        this.scanResult = buildScanResult(scanResultList, wifiInfo, configuredNetworks);
        // Each network whose BSSID equals the current connection's BSSID is marked connected, and
        // the flag is cleared on all others; with no connection the comparison is against the
        // BSSID of WifiConnection.EMPTY.
        for (WifiNetwork network : this.scanResult.getNetworks()) {

            // Update des données
            if (network.getBssid().equals(this.scanResult.getWifiConnection().getBssid())) {
                network.setConnected(true);
            } else {
                network.setConnected(false);
            }
        }
    }

    private List<WifiNetwork> buildNetworks(List<ScanResult> scanResults) {
        List<WifiNetwork> networkList = new ArrayList<>();
        if (scanResults != null) {
            // When AppState has no tracker, a newly created Location is used as the centre
            // instead.
            LocationTracker locationTracker = AppState.INSTANCE.getLocationTracker();
            Location currentLocation = null;
            if (locationTracker != null) {
                currentLocation = locationTracker.getBestLocation();
            } else {
                currentLocation = new Location("");
            }
            for (ScanResult result : scanResults) {


                WifiNetwork network = new WifiNetwork(result.SSID, result.BSSID, result.frequency, result.level, result.capabilities);

                // When currentLocation is null, the network is left without a position.
                if (currentLocation != null) {
                    // Places the network around the current location, its direction taken from the last byte of the BSSID
                    float fraction = ((float) Integer.parseInt(result.BSSID.substring(15, 17), 16) / 255);
                    float angle = fraction * 360;
                    double eradius = 6378137;
                    double lat = Math.sin(Math.toRadians(angle));
                    double lon = Math.cos(Math.toRadians(angle));
                    double newLat = lat * (network.getDistance());
                    double newLon = lon * (network.getDistance());
                    // Dividing the offset by Earth's radius of 6378137 m gives radians. The
                    // longitude offset is also divided by cos(latitude) because meridians
                    // converge. For a distance of 100 at angle 90, finalLat ≈ 1.568e-5 rad, which
                    // adds about 0.000898 degrees of latitude.
                    double finalLat = newLat / eradius;
                    double finalLon = (newLon / (eradius * Math.cos((Math.PI * currentLocation.getLatitude()) / 180)));
                    double latitude = (currentLocation.getLatitude() + (finalLat * 180) / Math.PI);
                    double longitude = (currentLocation.getLongitude() + (finalLon * 180) / Math.PI);
                    network.setPosition(new LatLng(latitude, longitude));
                }

                // Compares against the previous scan's networks by BSSID: a match marks the
                // network not new and stops the loop, and each non-matching entry before it marks
                // the network new.
                for (WifiNetwork previous : scanResult.getNetworks()) {
                    if (previous.getBssid().equals(network.getBssid())) {
                        network.setNew(false);
                        break;
                    } else {
                        network.setNew(true);
                    }
                }
                networkList.add(network);
            }
        }

        // Sorts by ascending getDistance, so the nearest network comes first.
        Collections.sort(networkList, (x, y) -> {
            CompareToBuilder comparator = new CompareToBuilder();
            comparator.append(x.getDistance(), y.getDistance());
            return comparator.toComparison();
        });
        for (int i = 0; i < networkList.size(); i++) {

        }

        // Only the list is unmodifiable; each WifiNetwork can still be changed, as scan does with
        // setConnected.
        return Collections.unmodifiableList(networkList);
    }

    private ConnectionState buildScanResult(List<ScanResult> scanResults,
                                            WifiInfo wifiInfo,
                                            List<WifiConfiguration> configuredNetworks) {

        List<WifiNetwork> networks = buildNetworks(scanResults);
        WifiConnection wifiConnection = buildConnection(wifiInfo);
        List<String> ssidList = buildSsids(configuredNetworks);
        return new ConnectionState(networks, wifiConnection, ssidList);
    }

    private List<String> buildSsids(List<WifiConfiguration> configuredNetworks) {
        List<String> ssidList = new ArrayList<>();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                // Saved SSIDs go through the same normalizeSsid as the connection's SSID, so the
                // two can be compared as equal strings.
                ssidList.add(SecurityInfo.normalizeSsid(configuredNetwork.SSID));
            }
        }
        return Collections.unmodifiableList(ssidList);
    }

    private WifiConnection buildConnection(WifiInfo wifiInfo) {
        // getNetworkId is -1 when the device is not associated with a network, so that case and a
        // null WifiInfo both give WifiConnection.EMPTY.
        if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
            return new WifiConnection(
                    SecurityInfo.normalizeSsid(wifiInfo.getSSID()),
                    wifiInfo.getBSSID(),
                    SecurityInfo.formatIpAddress(wifiInfo.getIpAddress()),
                    wifiInfo.getLinkSpeed());
        } else {
            return WifiConnection.EMPTY;
        }
    }

    public ConnectionState getScanResult() {
        return scanResult;
    }

    public void start() {
        // Periodic scanning is delegated to the PeriodicScanner, which was given this scanner in
        // the constructor.
        this.scanHandler.start();
    }

    public void stop() {
        this.scanHandler.stop();
    }

    /**
     * Scans now and tells the listeners, as a periodic run does.
     */
    public void startScan() {
        update();
    }

    /**
     * Scans now and tells the listeners, as a periodic run does.
     */
    public void refresh() {
        update();
    }

    public NetworkConnector getConnector() {
        // A new NetworkConnector is made on each call, sharing this scanner's WifiManager.
        return new NetworkConnector(wifiManager);
    }

    public DialogHelper getDialogHelper() {
        // Builds its own connector through getConnector, so it does not share a connector with
        // other callers.
        return new DialogHelper(getConnector());
    }

    public void addListener(GroupCallback listener) {
        // Duplicates are not checked, so a listener added twice is notified twice on each update.
        this.listeners.add(listener);
    }

    public void removeListener(GroupCallback listener) {
        this.listeners.remove(listener);
    }

    public void addObserver(GroupCallback listener) {
        // Alias of addListener; removeObserver likewise forwards to removeListener.
        addListener(listener);
    }

    public void removeObserver(GroupCallback listener) {
        removeListener(listener);
    }

    /**
     * Scans synchronously on the caller's thread, then notifies listeners in order. A listener
     * must not add or remove listeners inside onScanResult, or the ArrayList iterator throws
     * ConcurrentModificationException.
     */
    public void update() {
        this.scan();
        for (GroupCallback listener : this.listeners) {
            // Every listener receives the same ConnectionState instance.
            listener.onScanResult(this.scanResult);
        }
    }
}
