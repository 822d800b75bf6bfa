package com.melnerex.openwifiseeker.map2;

import android.util.Log;

import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.WifiNetwork;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;

import app.overlay.l;

import javax.microedition.khronos.opengles.GL10;

public class MapEventListener extends f.b.q.c {
    private MyMapViewOSM3D mapView;

    /**
     * Read once when the listener is built, so it refers to the activity that was current at that
     * moment.
     */
    private final androidx.fragment.app.d_2 fragmentManager = AppState.INSTANCE.getActivity();

    public MapEventListener(MyMapViewOSM3D mapView) {
        this.mapView = mapView;
    }

    @Override
    public void l() {
    }

    @Override
    public void n(GL10 gl, int width, int height) {
    }

    @Override
    public void f(GL10 gl, float UNUSED) {
    }

    @Override
    public void g(GL10 gl, float UNUSED) {
    }



    @Override
    public void j(double latitude, double longitude, boolean longClick) {
        Log.d("MyMapEventListenerOSM3D",
                "onMapClicked " +
                        new f.b.h.a().k(latitude, longitude).a + " " +
                        new f.b.h.a().k(latitude, longitude).b + " " +

                        "longClick: " + longClick);
    }

    @Override
    public void p(l markerItem, double UNUSED, double UNUSED1, boolean UNUSED2) {

        // Only markers without k() are focused, and the view is animated over 300 ms; markers with
        // k() are handled as labels in h().
        if (markerItem instanceof f.b.d.e_2) {
            if(markerItem.k() == null){
                //Center the clicked point
                mapView.focusOnPoint(((f.b.d.e_2) markerItem).v(), 300);
                mapView.setElevation(1.f, 300);
            }
        }
    }

    @Override
    public void h(l labelItem, boolean longClick) {
        // Only labels with k() are handled; h must hold a WifiNetwork or the cast throws
        // ClassCastException.
        if(labelItem.k() != null) {
            Log.d("MyMapEventListenerOSM3D", "onLabelClicked " + ((f.b.q.a) labelItem.k()).i() + " " + "longClick: " + longClick);
            WifiNetwork network = (WifiNetwork) labelItem.h;
            if(network != null){
                AppState.INSTANCE.getWifiScanner().getDialogHelper().showNetworkInfo(network, fragmentManager, false);
            }
        }
    }
}
