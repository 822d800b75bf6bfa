package com.melnerex.openwifiseeker.callbacks;

import android.location.Location;

/**
 * Told about each location fix and the address found for it (LocationTracker).
 */
public interface LocationCallback {
    /**
     * Called with each location fix.
     */
    void onLocation(Location location);

    /**
     * Called with the address found for a fix.
     */
    void onAddress(String address);
}
