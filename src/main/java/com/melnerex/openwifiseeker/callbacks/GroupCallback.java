package com.melnerex.openwifiseeker.callbacks;

import com.melnerex.openwifiseeker.model.ConnectionState;

/**
 * Told about each scan's networks and connection (WifiScanner.update).
 */
public interface GroupCallback {
    /**
     * Called after each scan with the grouped networks and the connection.
     */
    void onScanResult(ConnectionState connectionState);
}
