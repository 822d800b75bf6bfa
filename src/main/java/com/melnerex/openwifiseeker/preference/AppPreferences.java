package com.melnerex.openwifiseeker.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.common.AppState;

/**
 * The app's settings: the default shared preferences that the settings screen writes, read by
 * the string resource of each key. The context comes from AppState when first needed, as this
 * is built before AppState has one.
 */
public class AppPreferences {

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private Context context() {
        return AppState.INSTANCE.getContext();
    }

    public boolean getBooleanPref(int keyResId, boolean defValue) {
        return getSharedPreferences().getBoolean(context().getString(keyResId), defValue);
    }

    /**
     * For an int kept as a number, or as the text a list preference keeps.
     */
    public int getIntPref(int keyResId, int defValue) {
        if (getSharedPreferences().getAll().get(context().getString(keyResId)) instanceof String) {
            return getIntPrefParsed(keyResId, defValue);
        }
        return getSharedPreferences().getInt(context().getString(keyResId), defValue);
    }

    /**
     * For an int kept as text (a list preference's value); text that is not a number gives defValue.
     */
    public int getIntPrefParsed(int keyResId, int defValue) {
        String value = getSharedPreferences().getString(context().getString(keyResId), null);
        try {
            return value == null ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void applyDefaults() {
        PreferenceManager.setDefaultValues(context(), R.xml.preferences, false);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
