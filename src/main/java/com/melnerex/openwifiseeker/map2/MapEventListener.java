/*
 * Handles tap and selection events from the 3D map and leaves the overlay's drawing, resize and
 * invalidate hooks empty. A tap on empty map space is only logged, with the tapped point converted
 * back to map coordinates. Selecting a marker that has no view pans the map to the marker's anchor
 * and sets the elevation, both over 300 ms. Selecting a feature that has a view opens the info
 * dialog for the WifiNetwork stored in its userData.
 */
package com.melnerex.openwifiseeker.map2;

import android.util.Log;

import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.WifiNetwork;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;

import androidx.fragment.app.FragmentActivity;

import app.map.view.OverlayHost;
import app.overlay.MapFeature;
import app.overlay.Marker;
import app.projection2.WebMercatorProjection;

import javax.microedition.khronos.opengles.GL10;

public class MapEventListener extends OverlayHost {
    private MyMapViewOSM3D mapView;

    /**
     * The activity is read from AppState once, when the listener is created, so later dialogs use
     * that activity even if AppState's activity changes.
     */
    private final FragmentActivity activity = AppState.INSTANCE.getActivity();

    public MapEventListener(MyMapViewOSM3D mapView) {
        this.mapView = mapView;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void drawOver(GL10 gl, float pixelScale) {
    }

    @Override
    public void drawUnder(GL10 gl, float pixelScale) {
    }



    @Override
    public void onTapEmpty(double x, double y, boolean longClick) {
        // The point is unprojected twice, once to read x and once to read y; nothing else happens
        // on an empty tap.
        Log.d("MyMapEventListenerOSM3D",
                "onMapClicked " +
                        new WebMercatorProjection().unproject(x, y).x + " " +
                        new WebMercatorProjection().unproject(x, y).y + " " +

                        "longClick: " + longClick);
    }

    @Override
    public void onSelectionMoved(MapFeature markerItem, double x, double y, boolean longClick) {

        // Only markers without getView() are focused, and the view is animated over 300 ms; markers
        // with getView() are handled as labels in onSelectionChanged.
        if (markerItem instanceof Marker) {
            if(markerItem.getView() == null){
                //Center the clicked point
                mapView.focusOnPoint(((Marker) markerItem).getAnchor(), 300);
                // Elevation uses the same 300 ms duration as the pan, so both animations end
                // together.
                mapView.setElevation(1.f, 300);
            }
        }
    }

    @Override
    public void onSelectionChanged(MapFeature labelItem, boolean longClick) {
        // Only labels with getView() are handled; userData must hold a WifiNetwork or the cast throws
        // ClassCastException.
        if(labelItem.getView() != null) {
            Log.d("MyMapEventListenerOSM3D", "onLabelClicked " + labelItem.getView().getTitle() + " " + "longClick: " + longClick);
            // If userData is null the cast passes and the null check below skips the dialog.
            WifiNetwork network = (WifiNetwork) labelItem.userData;
            if(network != null){
                AppState.INSTANCE.getWifiScanner().getDialogHelper().showNetworkInfo(network, activity, false);
            }
        }
    }
}
