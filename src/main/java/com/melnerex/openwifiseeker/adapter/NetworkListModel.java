/*
 * Holds the latest scan's network list and current connection, and answers the adapter's position
 * queries. update swaps in both values from a ConnectionState. Every lookup checks the position
 * first and returns WifiNetwork.EMPTY, or a count of 0, when it is out of range, so a position
 * that outlived an update does not throw.
 */
package com.melnerex.openwifiseeker.adapter;

import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.WifiConnection;
import com.melnerex.openwifiseeker.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class NetworkListModel {

    private List<WifiNetwork> networks;
    private WifiConnection connection;

    public NetworkListModel() {
        this.networks = new ArrayList<>();
    }

    private boolean isValidChild(int groupPosition, int childPosition) {
        return this.isValidGroup(groupPosition) && childPosition >= 0 && childPosition < this.getChildrenCount(groupPosition);
    }

    private boolean isValidGroup(int groupPosition) {
        return groupPosition >= 0 && groupPosition < this.getGroupCount();
    }

    WifiNetwork getChild(int groupPosition, int childPosition) {
        // For example, with two groups, getChild(2, 0) fails the group check and returns
        // WifiNetwork.EMPTY instead of indexing past the list.
        return this.isValidChild(groupPosition, childPosition) ? this.networks.get(groupPosition).getChildren().get(childPosition) : WifiNetwork.EMPTY;
    }

    int getChildrenCount(int groupPosition) {
        return this.isValidGroup(groupPosition) ? this.networks.get(groupPosition).getChildren().size() : 0;
    }

    WifiConnection getConnection() {
        return this.connection;
    }

    WifiNetwork getGroup(int groupPosition) {
        return this.isValidGroup(groupPosition) ? this.networks.get(groupPosition) : WifiNetwork.EMPTY;
    }

    public int getGroupCount() {
        return this.networks.size();
    }

    public void update(ConnectionState scanResults) {
        // Both fields are replaced together, so the network list and the connection always come
        // from the same ConnectionState.
        this.networks = scanResults.getNetworks();
        this.connection = scanResults.getWifiConnection();
    }
}
