/*
 * Wraps AppPreferences with typed getters and defaults: true for key_building, 10 seconds for the
 * seeker period and the camera view as the initial view. Listeners added through
 * addPreferenceListener are dropped by removePreferenceListeners, which then calls applyDefaults.
 */
package com.melnerex.openwifiseeker.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;
import com.melnerex.openwifiseeker.preference.AppPreferences;

public class SettingsManager {

    private AppPreferences preferences;

    public SettingsManager(Context context) {
        setPreferences(new AppPreferences());
    }

    private void setPreferences(AppPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isBuildingEnabled() {
        return preferences.getBooleanPref(R.string.key_building, true);
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * In seconds; PeriodicScanner multiplies it by 1000.
     */
    public int getSeekerPeriod() {
        return preferences.getIntPref(R.string.key_seeker_period, 10);
    }

    /**
     * The stored value is parsed to an int and mapped by ordinal. With no entry, CAMERA_VIEW's
     * ordinal is the default, so the camera view is returned.
     */
    public ActionMenuInfo getInitialView() {
        return ActionMenuInfo.fromOrdinal(
                preferences.getIntPrefParsed(R.string.key_initial_view,
                        ActionMenuInfo.CAMERA_VIEW.ordinal())
        );
    }

    /**
     * Unregisters the listeners that addPreferenceListener registered, then calls applyDefaults.
     */
    public void removePreferenceListeners() {
        preferences.unregisterListeners();
        preferences.applyDefaults();
    }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerListener(listener);
    }
}
