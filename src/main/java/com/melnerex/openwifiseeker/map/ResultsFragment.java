/*
 * Builds a CameraPreview that follows compass, location and Wi-Fi scan updates, and starts a new
 * scan each time the fragment resumes. onCreateView registers the preview with the three shared
 * AppState sources and seeds it with their current values; onDestroyView unregisters it from the
 * same three.
 */
package com.melnerex.openwifiseeker.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.common.CompassSensor;
import com.melnerex.openwifiseeker.common.LocationTracker;
import com.melnerex.openwifiseeker.view.CameraPreview;

public class ResultsFragment extends Fragment {
    protected CameraPreview resultsView;

    /**
     * The scan result reaches the preview through its scanner observer, not through this call.
     */
    private void refreshNetworks() {
        AppState.INSTANCE.getWifiScanner().startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshNetworks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        resultsView = new com.melnerex.openwifiseeker.view.CameraPreview(activity);
        CompassSensor compass = AppState.INSTANCE.getCompass();
        // Every observer added here must be removed in onDestroyView, or the shared singletons keep a
        // reference to the view.
        compass.addObserver(resultsView);
        LocationTracker locationTracker = AppState.INSTANCE.getLocationTracker();
        locationTracker.addObserver(resultsView);
        AppState.INSTANCE.getWifiScanner().addObserver(resultsView);

        // Seeding with the current location, orientation and address lets the preview show data
        // before the first callback arrives.
        resultsView.onLocation(locationTracker.getBestLocation());
        resultsView.onOrientationChanged(compass.getOrientation());
        resultsView.onAddress(locationTracker.getAddress());

        return resultsView.getView();
    }

    @Override
    public void onDestroyView() {
        AppState.INSTANCE.getCompass().removeObserver(resultsView);
        AppState.INSTANCE.getLocationTracker().removeObserver(resultsView);
        AppState.INSTANCE.getWifiScanner().removeObserver(resultsView);
        super.onDestroyView();
    }
}
