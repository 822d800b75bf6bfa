package com.melnerex.openwifiseeker.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.callbacks.GroupCallback;
import com.melnerex.openwifiseeker.callbacks.ItemCallback;
import com.melnerex.openwifiseeker.callbacks.LocationCallback;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.common.LocationTracker;
import com.melnerex.openwifiseeker.map2.MapEventListener;
import com.melnerex.openwifiseeker.map2.MarkerClusterer;
import com.melnerex.openwifiseeker.map2.WifiMarkerLayer;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.Orientation;
import com.melnerex.openwifiseeker.model.SecurityInfo;
import com.melnerex.openwifiseeker.model.WifiNetwork;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;

import app.geometry.h_2;
import app.marker.i_2;
import app.graphics.q;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapFragment extends Fragment implements LocationCallback, ItemCallback, GroupCallback {
    private MapFragment listener;
    private final Set<WifiNetwork> scannedNetworks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<f.b.d.e_2> networkMarkers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private MyMapViewOSM3D mapView;
    private float markerScale;
    private f.b.d.e_2 selfMarker;
    private Location lastLocation;
    private Orientation compass;
    private String selfLabel = "";
    // Marker Collection
    f.b.s.c<f.b.d.e_2> markerCollection;
    private f.b.t.c markerLayer;

    // Draws bitmap2 horizontally centered below bitmap1
    private Bitmap stackBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        int width1 = bitmap1.getWidth();
        int height1 = bitmap1.getHeight();
        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();
        // Half the width difference centers the narrower bitmap. Widths 100 and 60 give an offset
        // of 20.
        int xAlign = Math.abs(width1 - width2) / 2;

        Bitmap finalBitmap = Bitmap.createBitmap(Math.max(width1, width2), height1 + height2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        if (width1 > width2) {
            canvas.drawBitmap(bitmap1, new Matrix(), null);
            // The translation moves to the second row. The x offset is applied here only because
            // bitmap2 is the narrower one.
            canvas.translate(xAlign, height1);
            canvas.drawBitmap(bitmap2, new Matrix(), null);
        } else {
            canvas.translate(xAlign, 0);
            canvas.drawBitmap(bitmap1, new Matrix(), null);
            // The x offset is undone so the wider bitmap2 starts at x = 0 below bitmap1.
            canvas.translate(-xAlign, height1);
            canvas.drawBitmap(bitmap2, new Matrix(), null);
        }
        return finalBitmap;
    }

    private int dpToPx(int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, J().getDisplayMetrics());
        return (int) px;
    }

    private Bitmap createWifiIcon(WifiNetwork network) {
        Bitmap b;
        if (network.isConnected()) {
            b = q.a(J(), R.drawable.wifi3d_current);
        } else {
            if (network.getSecurityType() == SecurityInfo.SecurityType.NONE) {
                b = q.a(J(), R.drawable.wifi3d_free);
            } else {
                b = q.a(J(), R.drawable.wifi3d_lock);
            }
        }
        Bitmap result = stackBitmaps(b, createLabelBitmap(network.getSsid()));
        return result;
    }

    private boolean isSignificantlyChanged(WifiNetwork network1, WifiNetwork network2) {
        if (network1.isConnected() != network2.isConnected()) return true;
        // The provider string is irrelevant here. The Location objects exist only to use
        // distanceTo, which returns meters.
        Location loc1 = new Location("");
        loc1.setLatitude(network1.getLocation().latitude);
        loc1.setLongitude(network1.getLocation().longitude);
        Location loc2 = new Location("");
        loc2.setLatitude(network2.getLocation().latitude);
        loc2.setLongitude(network2.getLocation().longitude);
        // The threshold is 500 meters between the stored and the new position.
        return loc1.distanceTo(loc2) > 500;
    }

    private void refreshStatus() {
        AppState.INSTANCE.getWifiScanner().refresh();
    }

    private Bitmap createLabelBitmap(String label) {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTextSize(J().getDimensionPixelSize(R.dimen.myFont2Size));
        Rect metinSinir = new Rect();
        paint.getTextBounds(label, 0, label.length(), metinSinir);
        int width = (int) paint.measureText(label);
        int height = metinSinir.height();
        // Height is the tight text bounds plus 4dp of padding, and the text baseline sits at the
        // bounds height. An empty label measures 0 wide, and Bitmap.createBitmap throws on a zero
        // width.
        Bitmap bmp = Bitmap.createBitmap(width, height + dpToPx(4), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawText(label, 0f, height, paint);
        return bmp;
    }

    private void updateLocationMarker(boolean changePosition) {
        if (changePosition) {
            // Recenter
            h_2 point2D = mapView.getLayers().d().e(lastLocation.getLongitude(), lastLocation.getLatitude());
            mapView.setFocusPoint(point2D);
            // The previous self marker is removed first so only one "me" marker stays on the
            // layer.
            if (selfMarker != null) {
                markerLayer.u(selfMarker);
            }
            Bitmap b = q.a(J(), R.drawable.its_me_3d);
            f.b.n.d_2 options = f.b.n.d_2.a().p(b).q(markerScale).n(0.1f).o();
            f.b.n.b.a<?> back = f.b.n.b.a();
            back.u(Typeface.create("Arial", Typeface.BOLD), J().getDimensionPixelSize(R.dimen.myFont2Size));
            back.t(Typeface.create("Arial", Typeface.BOLD_ITALIC), J().getDimensionPixelSize(R.dimen.myFont2Size));
            f.b.n.b style = back.r();
            selfLabel = AppState.INSTANCE.getLocationTracker().getLabel();
            f.b.q.a label = new f.b.q.a(selfLabel, "", style);
            // This projection goes through a different layer path than the focus point above.
            point2D = mapView.getLayers().c().b().e(lastLocation.getLongitude(), lastLocation.getLatitude());
            selfMarker = new f.b.d.e_2(point2D, label, options, null);
            markerLayer.h(selfMarker);
        } else {
            // The azimuth is negated, via 360 minus it, so the map turns against the heading. An
            // azimuth of 90 gives a rotation of 270.
            mapView.setMapRotation(360 - (float) compass.getAzimuth());
        }
    }

    private void configureMapScale() {
        float dp = J().getDisplayMetrics().densityDpi;
        float baseDp = 240;
        // The exponent is chosen so the map scale tracks screen density. At 480 dpi, log2(480/240)
        // = 1, giving -1, and X receives -0.5. At 240 dpi it receives 0.
        float scaleFactor = -(float) (Math.log(dp / baseDp) / Math.log(2));
        mapView.getOptions().X(scaleFactor / 2);
        // Marker scale is density / 480. It is 0.5 at 240 dpi and 1.0 at 480 dpi.
        markerScale = dp / (baseDp * 2);
    }

    @Override
    public void C0() {
        super.C0();
        refreshStatus();
        if (AppState.INSTANCE.isMapEnabled()) {
            mapView.onResume();
        }
    }

    @Override
    public void onStatus(String selfLabel) {
        this.selfLabel = selfLabel;
        // A latitude of exactly 0 is treated as "no fix". Points on the equator are therefore
        // ignored here and in onLocation.
        if (lastLocation != null && lastLocation.getLatitude() != 0) {
            updateLocationMarker(true);
        }
    }

    @Override
    public void onLocation(Location location) {
        if (location.getLatitude() != 0) {
            lastLocation = location;
            updateLocationMarker(true);
        }
    }

    @Override
    public void onGroupSelected(ConnectionState state) {
        for (WifiNetwork network : state.getNetworks()) {
            addOrUpdateNetwork(network);
        }
        // Entries are removed while iterating. This is allowed because the set is backed by a
        // ConcurrentHashMap, whose iterators never throw ConcurrentModificationException.
        for (WifiNetwork network : scannedNetworks) {
            // Networks unseen for more than 60 s (60000 ms) are expired. Their marker is removed
            // from the cluster collection but stays in networkMarkers.
            if (System.currentTimeMillis() - network.getLastSeen() > 60000) {
                // Removal is done per element while iterating, relying on the concurrent set.
                scannedNetworks.remove(network);
                for (f.b.d.e_2 marker : networkMarkers) {
                    if (((WifiNetwork) marker.h).equals(network)) {
                        ((f.b.s.c) markerCollection).j(marker);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(Orientation update) {
        compass = update;
        updateLocationMarker(false);
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment registers itself under this field so that m0 unregisters the same instance.
        listener = this;
        View rootView;
        // When the map is disabled, only the placeholder layout is inflated. mapView and
        // markerLayer then stay null, so every later map call is guarded by isMapEnabled.
        if (!AppState.INSTANCE.isMapEnabled()) {
            rootView = inflater.inflate(R.layout.nomap, container, false);
        } else {
            rootView = inflater.inflate(R.layout.map, container, false);
            mapView = rootView.findViewById(R.id.mapViewOSM3D);
            mapView.setComponents(new f.b.b.d_2());
            String url = "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/";
            f.b.i.b tileSource = new f.b.i.b(new f.b.h.a(), 0, 21, url);
            f.b.e.a layer = new f.b.j.a(tileSource, 0);
            mapView.getLayers().j(layer);
            configureMapScale();
            mapView.getOptions().Q(4);
            mapView.setMapRotation(0);
            mapView.setZoom(19);
            mapView.setTilt(20);
            mapView.getOptions().P(true);
            mapView.getOptions().R(true);
            mapView.getOptions().W(true);
            mapView.getOptions().K(true);
            mapView.getOptions().I(true);
            mapView.getOptions().J(true);
            mapView.getOptions().T(2);
            mapView.getOptions().U(4.86f);
            // From 20:00 to 23:59 the night sky drawable is used. Earlier hours, including after
            // midnight, use the day sky.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20) {
                mapView.getOptions().S(q.a(J(), R.drawable.sky_off));
            } else {
                mapView.getOptions().S(q.a(J(), R.drawable.sky_on));
            }
            mapView.getOptions().F(2);
            mapView.getOptions().E(q.a(J(), R.drawable.background_plane));
            mapView.getOptions().G(Color.WHITE);
            // Cache sizes are 40 MB, 8 MB and 100 MB for the persistent cache at the database path
            // below.
            mapView.getOptions().V(40 * 1024 * 1024);
            mapView.getOptions().H(8 * 1024 * 1024);
            mapView.getOptions().M(AppState.INSTANCE.getAppContext().getDatabasePath("mapcache").getPath());
            mapView.getOptions().N(100 * 1024 * 1024);
            // markerLayer must exist before updateLocationMarker runs, and that call happens
            // further down in this method.
            markerLayer = new f.b.t.c(layer.b());
            mapView.getLayers().a(markerLayer);
            // The cluster layer is added after the self-marker layer, which fixes their order in
            // the layer stack.
            setupClusterLayer();
            if (AppState.INSTANCE.getSettings().isWifiLayerEnabled()) {
                // Marker layer
                f.b.n.h_2.a bBuilder = f.b.n.f_2.a();
                bBuilder.b(f.b.b.c.a(200, 255, 255, 0));
                f.b.n.f_2 defColor = ((f.b.n.f_2.a) bBuilder).c();
                i_2 defMarkerZoomLevels = new i_2<>(null);
                int minZoom = 19;
                defMarkerZoomLevels.d(minZoom, defColor);
                f.b.n.b.a<?> back = f.b.n.b.a();
                back.u(Typeface.create("Arial", Typeface.BOLD), AppState.INSTANCE.getUiContext().getResources().getDimensionPixelSize(R.dimen.myFont3Size));
                back.t(Typeface.create("Arial", Typeface.NORMAL), AppState.INSTANCE.getUiContext().getResources().getDimensionPixelSize(R.dimen.myFont2Size));
                f.b.n.b style = back.r();
                // 90.0f / 10 evaluates to 9.0.
                WifiMarkerLayer clip = new WifiMarkerLayer(mapView, new f.b.h.a(), 90.0f / 10, new f.b.m.a(), 0xFFFFFFFF, 0xFF888888, defMarkerZoomLevels, style);
                f.b.t.e_2 vl = new f.b.t.e_2(clip);
                mapView.getLayers().a(vl);
            }
            MapEventListener els = new MapEventListener(mapView);
            mapView.getOptions().L(els);
            mapView.d();
            LocationTracker loc = AppState.INSTANCE.getLocationTracker();
            // Listeners are registered only after the map and layers are built, because their
            // callbacks use mapView and markerLayer right away.
            loc.addListener(listener);
            AppState.INSTANCE.getCompass().addListener(listener);
            AppState.INSTANCE.getWifiScanner().addListener(listener);
            lastLocation = loc.getLastLocation();
            if (lastLocation != null) {
                updateLocationMarker(true);
            }
            // Recenter on demand
            rootView.findViewById(R.id.recenter).setOnClickListener(view -> {
                // Tapping the button before any fix does nothing.
                if (lastLocation == null) {
                    return;
                }
                h_2 point2D = mapView.getLayers().d().e(lastLocation.getLongitude(), lastLocation.getLatitude());
                mapView.setFocusPoint(point2D);
            });
        }
        return rootView;
    }

    @Override
    public void m0() {
        // Listeners are removed before the map is torn down, so callbacks cannot reach a disposed
        // mapView.
        AppState.INSTANCE.getCompass().removeListener(listener);
        AppState.INSTANCE.getLocationTracker().removeListener(listener);
        AppState.INSTANCE.getWifiScanner().removeListener(listener);
        if (AppState.INSTANCE.isMapEnabled()) {
            mapView.e();
        }
        // Clearing the sets here lets a recreated view start from an empty state.
        networkMarkers.clear();
        scannedNetworks.clear();
        super.m0();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void x0() {
        super.x0();
        if (AppState.INSTANCE.isMapEnabled()) {
            mapView.onPause();
        }
    }

    void setupClusterLayer() {
        markerCollection = new f.b.s.c<>(mapView.getLayers().c().b());
        MarkerClusterer.ClusterProjection<f.b.d.e_2> projection = new MarkerClusterer.ClusterProjection<f.b.d.e_2>() {
            // Built at most once per distinct cluster size and reused after that. TreeMap is not
            // thread-safe, which is why createCluster is synchronized. The cache is never trimmed,
            // so it keeps one entry for every distinct size seen.
            private final Map<Integer, f.b.n.d_2> markerCache = new TreeMap<>();

            @Override
            public h_2 getPosition(f.b.d.e_2 data) {
                return data.v();
            }

            @Override
            public synchronized f.b.d.e_2 createCluster(List<f.b.d.e_2> clusterData, h_2 position1) {
                f.b.n.d_2 mo = markerCache.get(clusterData.size());
                if (mo == null) {
                    Bitmap cluster = Bitmap.createBitmap(q.a(J(), R.drawable.cluster));
                    // The decoded drawable may be immutable, so drawing the count needs a mutable
                    // ARGB_8888 copy.
                    Bitmap bitmap = cluster.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(J().getDimensionPixelSize(R.dimen.myFont2Size));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(200);
                    paint.setStyle(Paint.Style.FILL);
                    float xPos = (cluster.getWidth() / 2.0f);
                    // Text is drawn from its baseline, so the count is pushed 2dp below the
                    // bitmap's center to sit visually centered.
                    float yPos = (cluster.getHeight() / 2.0f) + dpToPx(2);
                    canvas.drawText(Integer.toString(clusterData.size()), xPos, yPos, paint);
                    mo = f.b.n.d_2.a().p(bitmap).q(markerScale).o();
                    markerCache.put(clusterData.size(), mo);
                }
                return new f.b.d.e_2(position1, null, mo, null);
            }
        };
        // The clusterer takes 0.05f and 2 as its parameters, alongside the projection that turns
        // marker lists into cluster markers.
        MarkerClusterer ml = new MarkerClusterer<>(markerCollection, 0.05f, 2, projection);
        f.b.t.c layer = new f.b.t.c(ml);
        mapView.getLayers().a(layer);
    }

    public void addOrUpdateNetwork(WifiNetwork network) {
        boolean found = false;
        // A BSSID match replaces the stored network with the new reading before the marker check
        // runs, so the set always holds the latest scan even when the marker is left alone.
        for (WifiNetwork snetwork : scannedNetworks) {
            if (snetwork.getBssid().equals(network.getBssid())) {
                scannedNetworks.remove(snetwork);
                scannedNetworks.add(network);
                found = true;
                break;
            }
        }
        f.b.d.e_2 marker = null;
        if (found) {
            for (f.b.d.e_2 m : networkMarkers) {
                WifiNetwork sm = (WifiNetwork) m.h;
                if (sm.equals(network)) {
                    // The marker is rebuilt only when the connected state flips or the position
                    // moved more than 500 m. Otherwise the old marker stays and the method returns
                    // with nothing added.
                    if (isSignificantlyChanged(network, sm)) {
                        ((f.b.s.c) markerCollection).j(m);
                        networkMarkers.remove(m);
                        f.b.n.d_2 markerOptions = f.b.n.d_2.a().p(createWifiIcon(network)).q(markerScale).n(0.2f).o();
                        f.b.n.b.a<?> back = f.b.n.b.a();
                        back.u(Typeface.create("Arial", Typeface.BOLD), J().getDimensionPixelSize(R.dimen.myFont3Size));
                        back.t(Typeface.create("Arial", Typeface.NORMAL), J().getDimensionPixelSize(R.dimen.myFont2Size));
                        f.b.n.b style = back.r();
                        f.b.q.a label = new f.b.q.a(network.getSsid(), network.getDescription(), style);
                        h_2 point2D = mapView.getLayers().c().b().e(network.getMapPosition().longitude, network.getMapPosition().latitude);
                        marker = new f.b.d.e_2(point2D, label, markerOptions, network);
                    } else {
                        return;
                    }
                    break;
                }
            }
            // No marker shown for this network
            if (marker == null) {
                return;
            }
        } else {
            // For a new BSSID, a network whose SSID is already known is skipped entirely. Only the
            // first access point seen for an SSID gets a marker and a place in scannedNetworks.
            boolean existing = false;
            for (WifiNetwork snetwork : scannedNetworks) {
                if (snetwork.getSsid().equals(network.getSsid())) {
                    existing = true;
                    break;
                }
            }
            if (existing) {
                return;
            }
            scannedNetworks.add(network);
            f.b.n.d_2 markerOptions = f.b.n.d_2.a().p(createWifiIcon(network)).q(markerScale).n(0.2f).o();
            f.b.n.b.a<?> back = f.b.n.b.a();
            back.u(Typeface.create("Arial", Typeface.BOLD), J().getDimensionPixelSize(R.dimen.myFont3Size));
            back.t(Typeface.create("Arial", Typeface.NORMAL), J().getDimensionPixelSize(R.dimen.myFont2Size));
            f.b.n.b style = back.r();
            f.b.q.a label = new f.b.q.a(network.getSsid(), network.getDescription(), style);
            h_2 point2D = mapView.getLayers().c().b().e(network.getMapPosition().longitude, network.getMapPosition().latitude);
            marker = new f.b.d.e_2(point2D, label, markerOptions, network);
        }
        // Both sets must be updated together, because onGroupSelected finds markers to remove
        // through networkMarkers.
        networkMarkers.add(marker);
        markerCollection.h(marker);
    }
}
