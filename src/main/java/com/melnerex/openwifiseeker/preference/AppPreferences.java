package com.melnerex.openwifiseeker.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.common.AppState;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's settings: the default shared preferences that the settings screen writes, read by
 * the string resource of each key. The context comes from AppState when first needed, as this
 * is built before AppState has one.
 */
public class AppPreferences {
    /**
     * The listeners registered on the default preferences, which every instance shares; held
     * weakly, as the preferences hold them.
     */
    private static final Set<SharedPreferences.OnSharedPreferenceChangeListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<>());

    public SharedPreferences getSharedPreferences() {
        // Each call looks the preferences up again through AppState, so AppState must have its
        // context before any getter runs.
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
        // getInt throws ClassCastException on a stored String, so a value kept as text is parsed
        // instead.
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
            // Trimmed, so " 5" gives 5. An absent key gives defValue, and so does "abc".
            return value == null ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void applyDefaults() {
        // With readAgain false, the XML defaults are applied only the first time, and values
        // already stored are never overwritten.
        PreferenceManager.setDefaultValues(context(), R.xml.preferences, false);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Kept in the set as well, so unregisterListeners can find every registered listener
        // again.
        listeners.add(listener);
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListeners() {
        for (SharedPreferences.OnSharedPreferenceChangeListener listener : listeners) {
            getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        }
        // A listener whose only reference was the weak set may already have dropped out before
        // this loop.
        listeners.clear();
    }
}
