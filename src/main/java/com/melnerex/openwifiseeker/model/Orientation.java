/*
 * An immutable reading of azimuth, pitch and roll in degrees; each getter returns the value given
 * to the constructor unchanged.
 */
package com.melnerex.openwifiseeker.model;

/**
 * Device orientation in degrees.
 */
public class Orientation {
    private final double azimuth;
    private final double pitch;
    private final double roll;

    public Orientation(double azimuth, double pitch, double roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
