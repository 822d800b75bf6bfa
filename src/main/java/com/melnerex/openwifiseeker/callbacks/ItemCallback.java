package com.melnerex.openwifiseeker.callbacks;

import com.melnerex.openwifiseeker.model.Orientation;

/**
 * Told about the device's orientation (CompassSensor).
 */
public interface ItemCallback {
    /**
     * Called with each new orientation reading, in degrees.
     */
    void onOrientationChanged(Orientation orientation);
}
