package com.melnerex.openwifiseeker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One scan: the networks grouped by SSID, the current connection and the saved SSIDs. The first
 * network of each SSID in the given order heads its group; the others are its children.
 */
public class ConnectionState {
    /**
     * A scan with no networks, no connection and no saved SSIDs.
     */
    public static final ConnectionState EMPTY = new ConnectionState(
            Collections.emptyList(), WifiConnection.EMPTY, Collections.emptyList());

    private final List<WifiNetwork> networks;
    private final WifiConnection connection;
    private final List<String> savedSsids;

    public ConnectionState(List<WifiNetwork> networks, WifiConnection connection, List<String> savedSsids) {
        Map<String, WifiNetwork> groups = new LinkedHashMap<>();
        for (WifiNetwork network : networks) {
            WifiNetwork head = groups.get(network.getSsid());
            if (head == null) {
                // The given networks are changed here. A head's children are cleared so a network
                // reused from an earlier scan doesn't keep that scan's children.
                network.getChildren().clear();
                groups.put(network.getSsid(), network);
            } else {
                head.getChildren().add(network);
            }
        }
        // The heads are copied into an unmodifiable list in first-seen order. savedSsids is kept
        // as given.
        this.networks = Collections.unmodifiableList(new ArrayList<>(groups.values()));
        this.connection = connection;
        this.savedSsids = savedSsids;
    }

    /**
     * The group heads.
     */
    public List<WifiNetwork> getNetworks() {
        return networks;
    }

    public WifiConnection getWifiConnection() {
        return connection;
    }

    public List<String> getSavedSsids() {
        return savedSsids;
    }

    /**
     * The scanned network that is connected, or one made from the connection when the scan did not
     * see it.
     */
    public WifiNetwork getWifiNetwork() {
        for (WifiNetwork head : networks) {
            // Heads are checked before their children, and the first BSSID match wins.
            if (head.getBssid().equals(connection.getBssid())) {
                return head;
            }
            for (WifiNetwork child : head.getChildren()) {
                if (child.getBssid().equals(connection.getBssid())) {
                    return child;
                }
            }
        }
        // Built from the connection's SSID and BSSID, with its other values zero or empty.
        return new WifiNetwork(connection.getSsid(), connection.getBssid(), 0, 0, "");
    }
}
