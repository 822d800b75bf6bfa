/*
 * Keeps app-wide references in one enum constant: the WiFiAR activity and its application context,
 * the scanner, settings, compass, location tracker, API client and ad manager, plus a purchase
 * flag and a count of limited calls. initialize builds the settings and a WifiScanner from the
 * activity, and setters inject the other parts. getContext stays null until setActivity runs, so
 * canMakeCall and anything else that reads the context must wait for initialize or setActivity.
 * clearActivity drops only the activity, and the context taken from it stays.
 */
package com.melnerex.openwifiseeker.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.melnerex.openwifiseeker.AdManager;
import com.melnerex.openwifiseeker.WiFiAR;

public enum AppState {
    INSTANCE;
    /**
     * Public and mutable: canMakeCall increments and stores it, and setLimitedCallCount restores a
     * stored value.
     */
    public int limitedCallCount;
    private AdManager locationCallback;
    private WiFiAR activity;
    private WifiScanner wifiScanner;
    private SettingsManager settings;
    private CompassSensor compass;
    private LocationTracker locationTracker;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private Context context;
    private boolean purchased = false;

    public void clearActivity() {
        this.activity = null;
    }

    public AdManager getLocationCallback() {
        return locationCallback;
    }

    public Context getContext() {
        return context;
    }

    public com.google.android.gms.common.api.GoogleApiClient getApiClient() {
        return this.apiClient;
    }

    public LocationTracker getLocationTracker() {
        return this.locationTracker;
    }

    public WiFiAR getActivity() {
        return this.activity;
    }

    public CompassSensor getCompass() {
        return this.compass;
    }

    public SettingsManager getSettings() {
        return this.settings;
    }

    public WifiScanner getWifiScanner() {
        return wifiScanner;
    }

    void setWifiScanner(WifiScanner wifiScanner) {
        this.wifiScanner = wifiScanner;
    }

    /**
     * new Handler() with no looper binds to the calling thread's Looper, so this must run on a
     * thread that has one, such as the main thread.
     */
    public void initialize(WiFiAR activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Handler handler = new Handler();
        SettingsManager settings = new SettingsManager(activity);
        setActivity(activity);
        setSettings(settings);
        WifiScanner wifiScanner = new WifiScanner(
                wifiManager,
                handler,
                settings,
                true
        );
        setWifiScanner(wifiScanner);
    }

    /**
     * Every call is counted, even when purchased or already over the limit, because the increment
     * and the write happen before the check. Example: with limitedCallCount at 18 this call makes
     * it 19 and returns true; the next makes it 20 and returns false unless purchased.
     */
    public boolean canMakeCall() {
        SharedPreferences sp = context.getSharedPreferences("PREFS_IAP", 0);
        ++limitedCallCount;
        // apply writes the new count in the background and does not wait for it.
        sp.edit().putInt("nb_limited_call", limitedCallCount).apply();
        return purchased || limitedCallCount < 20;
    }

    /** The map shows when purchased, or while the free calls last; each opening of the map uses one. */
    public boolean isMapEnabled() {
        return canMakeCall();
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setLocationCallback(AdManager locationCallback) {
        this.locationCallback = locationCallback;
    }

    public void setApiClient(com.google.android.gms.common.api.GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * The flag lives only in memory; nothing in this class stores it.
     */
    public void markPurchased() {
        this.purchased = true;
    }

    public void setLocationTracker(LocationTracker locationTracker) {
        this.locationTracker = locationTracker;
    }

    /**
     * The application context is kept rather than the activity, so getContext still works after
     * clearActivity.
     */
    void setActivity(WiFiAR activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    public void setLimitedCallCount(int limitedCallCount) {
        this.limitedCallCount = limitedCallCount;
    }

    public void setCompass(CompassSensor compass) {
        this.compass = compass;
    }

    void setSettings(SettingsManager settings) {
        this.settings = settings;
    }

}
