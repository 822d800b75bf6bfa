package com.melnerex.openwifiseeker.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.adapter.NetworkListAdapter;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.WifiNetwork;

/**
 * Expandable list of scanned networks, refreshed by the wifi scanner through the adapter.
 */
public class NetworkListFragment extends Fragment {
    private NetworkListAdapter adapter;

    private void refreshNetworks() {
        AppState.INSTANCE.getWifiScanner().startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new scan is started each time the fragment resumes.
        refreshNetworks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();

        View rootView = inflater.inflate(R.layout.list, container, false);

        // Creates the adapter
        adapter = new NetworkListAdapter(activity);

        ExpandableListView listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            WifiNetwork child = (WifiNetwork) adapter.getChild(groupPosition, childPosition);
            // Tapping a child network always starts a connection.
            AppState.INSTANCE.getWifiScanner().getConnector().connect(child, activity, false);
            //return false so the list handles the click as well
            return false;
        });

        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            WifiNetwork group = (WifiNetwork) adapter.getGroup(groupPosition);
            // connect if the group has no children or its indicator tag is set
            if (adapter.getChildrenCount(groupPosition) == 0 || (Boolean) ((ImageView) v.findViewById(R.id.groupIndicator)).getTag()) {
                AppState.INSTANCE.getWifiScanner().getConnector().connect(group, activity, false);
            }
            //return false so the list handles the click as well
            return false;
        });

        // Registered after the listeners are attached and removed again in onDestroyView, so the scanner does
        // not hold the adapter after the view goes.
        AppState.INSTANCE.getWifiScanner().addObserver(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppState.INSTANCE.getWifiScanner().removeObserver(adapter);
        super.onDestroyView();
    }
}
