package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served).
 */
public class ConnectionResult {
}
