/*
 * Shows a 3D tile map with a marker for the device's position and clustered markers for scanned
 * Wi-Fi networks, or a placeholder layout when the map is disabled. onCreateView builds the map
 * and its layers, then registers the fragment with the location tracker, compass and Wi-Fi
 * scanner, which call back into onLocation, onAddress, onOrientationChanged and onScanResult. Scan
 * results pass through addOrUpdateNetwork, which keeps scannedNetworks and networkMarkers in step
 * and feeds markerCollection, the source the clusterer reads. onScanResult then expires stale
 * networks from all three. Position callbacks rebuild the self marker and recenter the map, while
 * orientation callbacks only rotate it.
 */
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

import app.geom.patch.ZeroPatch;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.graphics.BitmapLoader;
import app.layer.MapLayer;
import app.marker.BaseOptions;
import app.marker.BitmapMarkerOptions;
import app.marker.MarkerOptions;
import app.marker.TextStyle;
import app.marker.ZoomLevels;
import app.overlay.Marker;
import app.projection2.WebMercatorProjection;
import app.raster.RasterLayer;
import app.source.ListSource;
import app.tile.HttpTileSource;
import app.view.MapView;
import map.layer.RouteLayer;
import map.layer.Scene;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapFragment extends Fragment implements LocationCallback, ItemCallback, GroupCallback {
    private MapFragment listener;
    /**
     * Latest WifiNetwork per BSSID, with at most one entry added per SSID. The set is backed by a
     * ConcurrentHashMap, so its weakly consistent iterators let the loops below remove entries
     * mid-iteration without a ConcurrentModificationException.
     */
    private final Set<WifiNetwork> scannedNetworks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Network markers currently in markerCollection; each carries its WifiNetwork as userData,
     * which is how onScanResult and addOrUpdateNetwork find the marker for a network.
     */
    private final Set<Marker> networkMarkers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private MyMapViewOSM3D mapView;
    /** The answer that this view's opening got from isMapEnabled, which spends a free call. */
    private boolean mapEnabled;
    /**
     * Set by configureMapScale to dpi / 480 and passed as anchorY to every marker built here.
     */
    private float markerScale;
    /**
     * Current self-position marker in markerLayer, or null before the first fix; it is replaced,
     * never moved.
     */
    private Marker selfMarker;
    /**
     * Last fix with a nonzero latitude, or null until one arrives; read by the recenter button and
     * updateLocationMarker.
     */
    private Location lastLocation;
    /**
     * Latest orientation; only read after onOrientationChanged has set it.
     */
    private Orientation compass;
    private String selfLabel = "";
    // Marker Collection
    ListSource<Marker> markerCollection;
    /**
     * Scene over the base layer's projection that holds only the self marker; network markers go
     * to the cluster layer instead.
     */
    private Scene markerLayer;

    // Draws bitmap2 horizontally centered below bitmap1
    private Bitmap stackBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        int width1 = bitmap1.getWidth();
        int height1 = bitmap1.getHeight();
        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();
        // Half the width difference, rounded down: widths 41 and 100 give 59 / 2 = 29, so the
        // narrower bitmap starts 29 px in.
        int xAlign = Math.abs(width1 - width2) / 2;

        Bitmap finalBitmap = Bitmap.createBitmap(Math.max(width1, width2), height1 + height2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // In the else branch, bitmap1 is narrower or equal: it is shifted right by xAlign, then
        // the translate is undone in x so bitmap2 lands at (0, height1). With widths 40 and 100,
        // bitmap1 is drawn at x = 30 on a 100 px wide canvas.
        if (width1 > width2) {
            canvas.drawBitmap(bitmap1, new Matrix(), null);
            canvas.translate(xAlign, height1);
            canvas.drawBitmap(bitmap2, new Matrix(), null);
        } else {
            canvas.translate(xAlign, 0);
            canvas.drawBitmap(bitmap1, new Matrix(), null);
            canvas.translate(-xAlign, height1);
            canvas.drawBitmap(bitmap2, new Matrix(), null);
        }
        return finalBitmap;
    }

    /**
     * Truncates rather than rounds: 2 dp at density 2.625 gives 5.25, returned as 5 px.
     */
    private int dpToPx(int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * Connection takes precedence over security: a connected network always gets the
     * current-network icon, whatever its security type. The SSID label is stacked beneath the
     * icon.
     */
    private Bitmap createWifiIcon(WifiNetwork network) {
        Bitmap b;
        if (network.isConnected()) {
            b = BitmapLoader.load(getResources(), R.drawable.wifi3d_current);
        } else {
            if (network.getSecurityType() == SecurityInfo.SecurityType.NONE) {
                b = BitmapLoader.load(getResources(), R.drawable.wifi3d_free);
            } else {
                b = BitmapLoader.load(getResources(), R.drawable.wifi3d_lock);
            }
        }
        return stackBitmaps(b, createLabelBitmap(network.getSsid()));
    }

    /**
     * Two readings count as changed when the connection state differs or their positions are more
     * than 500 m apart, as Location.distanceTo measures in meters. Any smaller drift keeps the
     * existing marker.
     */
    private boolean isSignificantlyChanged(WifiNetwork network1, WifiNetwork network2) {
        if (network1.isConnected() != network2.isConnected()) return true;
        Location loc1 = new Location("");
        loc1.setLatitude(network1.getPosition().latitude);
        loc1.setLongitude(network1.getPosition().longitude);
        Location loc2 = new Location("");
        loc2.setLatitude(network2.getPosition().latitude);
        loc2.setLongitude(network2.getPosition().longitude);
        return loc1.distanceTo(loc2) > 500;
    }

    /**
     * Called on every onResume, whether or not the map is enabled.
     */
    private void refreshStatus() {
        AppState.INSTANCE.getWifiScanner().refresh();
    }

    /**
     * Renders the label in blue, left-aligned, at the myFont2Size dimension; the width comes from
     * measureText and the height from the tight text bounds.
     */
    private Bitmap createLabelBitmap(String label) {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFont2Size));
        Rect textBounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), textBounds);
        int width = (int) paint.measureText(label);
        int height = textBounds.height();
        // Height is the tight text bounds plus 4dp of padding, and the text baseline sits at the
        // bounds height. An empty label, such as a hidden network's, measures 0 wide; it gets a
        // 1 px wide bitmap, as Bitmap.createBitmap throws on a zero width.
        Bitmap bmp = Bitmap.createBitmap(Math.max(width, 1), height + dpToPx(4), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawText(label, 0f, height, paint);
        return bmp;
    }

    /**
     * With changePosition true, recenters on lastLocation and replaces the self marker;
     * lastLocation must be non-null then. With false, it only rotates the map to the compass and
     * needs compass set.
     */
    private void updateLocationMarker(boolean changePosition) {
        if (changePosition) {
            // Recenter
            Point2D point2D = mapView.getLayers().getProjection().project(lastLocation.getLongitude(), lastLocation.getLatitude());
            mapView.setFocusPoint(point2D);
            // The old marker is removed first so markerLayer never holds two self markers.
            if (selfMarker != null) {
                markerLayer.removeItem(selfMarker);
            }
            Bitmap b = BitmapLoader.load(getResources(), R.drawable.its_me_3d);
            BitmapMarkerOptions options = BitmapMarkerOptions.builder().setNormalBitmap(b).setAnchorY(markerScale).setImageScale(0.1f).build();
            TextStyle.TextStyleBuilder<?> styleBuilder = TextStyle.builder();
            styleBuilder.setTitle(Typeface.create("Arial", Typeface.BOLD), getResources().getDimensionPixelSize(R.dimen.myFont2Size));
            styleBuilder.setSubtitle(Typeface.create("Arial", Typeface.BOLD_ITALIC), getResources().getDimensionPixelSize(R.dimen.myFont2Size));
            TextStyle style = styleBuilder.build();
            // The label is re-read from the LocationTracker here, so this value replaces whatever
            // onAddress stored in selfLabel.
            selfLabel = AppState.INSTANCE.getLocationTracker().getLabel();
            MapView label = new MapView(selfLabel, "", style);
            point2D = mapView.getLayers().getBaseLayer().getProjection().project(lastLocation.getLongitude(), lastLocation.getLatitude());
            selfMarker = new Marker(point2D, label, options, null);
            markerLayer.addItem(selfMarker);
        } else {
            // Rotation counters the heading: an azimuth of 90 gives a map rotation of 270.
            mapView.setMapRotation(360 - (float) compass.getAzimuth());
        }
    }

    private void configureMapScale() {
        float dpi = getResources().getDisplayMetrics().densityDpi;
        float baseDpi = 240;
        // The exponent is chosen so the map scale tracks screen density. At 480 dpi, log2(480/240)
        // = 1, giving -1, and setZoomBias receives -0.5. At 240 dpi it receives 0.
        float scaleFactor = -(float) (Math.log(dpi / baseDpi) / Math.log(2));
        mapView.getOptions().setZoomBias(scaleFactor / 2);
        // Marker anchor scales linearly with density: 480 dpi gives 1.0, 240 dpi gives 0.5.
        markerScale = dpi / (baseDpi * 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
        // mapView is only set when the map is enabled, so this guard avoids calling into a null
        // view.
        if (mapEnabled) {
            mapView.onResume();
        }
    }

    @Override
    public void onAddress(String selfLabel) {
        this.selfLabel = selfLabel;
        // Redraws only when a usable fix exists; otherwise the new label waits for the next
        // onLocation.
        if (lastLocation != null && lastLocation.getLatitude() != 0) {
            updateLocationMarker(true);
        }
    }

    @Override
    public void onLocation(Location location) {
        // A location whose latitude is exactly 0 is dropped and leaves lastLocation and the marker
        // unchanged.
        if (location.getLatitude() != 0) {
            lastLocation = location;
            updateLocationMarker(true);
        }
    }

    @Override
    public void onScanResult(ConnectionState state) {
        // New and updated networks are merged first, so the expiry pass below runs over the merged
        // set.
        for (WifiNetwork network : state.getNetworks()) {
            addOrUpdateNetwork(network);
        }
        for (WifiNetwork network : scannedNetworks) {
            // Networks unseen for more than 60 s (60000 ms) are expired. Their marker is removed
            // from the cluster collection and from networkMarkers.
            if (System.currentTimeMillis() - network.getLastSeen() > 60000) {
                scannedNetworks.remove(network);
                for (Marker marker : networkMarkers) {
                    // Markers are matched to expired networks through WifiNetwork.equals on their
                    // userData; the break assumes at most one marker per network.
                    if (((WifiNetwork) marker.userData).equals(network)) {
                        markerCollection.remove(marker);
                        networkMarkers.remove(marker);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onOrientationChanged(Orientation update) {
        // The orientation is stored before the call, because updateLocationMarker(false) reads
        // compass.
        compass = update;
        updateLocationMarker(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment registers itself under this field so that onDestroyView unregisters the same instance.
        listener = this;
        View rootView;
        // When the map is disabled, only the placeholder layout is inflated. mapView and
        // markerLayer then stay null, so every later map call is guarded by the same answer.
        mapEnabled = AppState.INSTANCE.isMapEnabled();
        if (!mapEnabled) {
            rootView = inflater.inflate(R.layout.nomap, container, false);
        } else {
            rootView = inflater.inflate(R.layout.map, container, false);
            mapView = rootView.findViewById(R.id.mapViewOSM3D);
            mapView.setComponents(new MapModel());
            String url = "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/";
            // The tile source serves zoom levels 0 to 21 from the URL template, whose zoom, x and
            // y placeholders are filled per tile.
            HttpTileSource tileSource = new HttpTileSource(new WebMercatorProjection(), 0, 21, url);
            MapLayer layer = new RasterLayer(tileSource, 0);
            mapView.getLayers().setBaseLayer(layer);
            configureMapScale();
            mapView.getOptions().setRasterTaskPoolSize(4);
            mapView.setMapRotation(0);
            mapView.setZoom(19);
            mapView.setTilt(20);
            mapView.getOptions().setPreloading(true);
            mapView.getOptions().setWrapping(true);
            mapView.getOptions().setFadingEnabled(true);
            mapView.getOptions().setFlingEnabled(true);
            mapView.getOptions().setZoomInEnabled(true);
            mapView.getOptions().setZoomOutEnabled(true);
            mapView.getOptions().setSkyDrawMode(2);
            mapView.getOptions().setSkyOffset(4.86f);
            // The sky bitmap is picked once, when the view is created: from 20:00 until midnight
            // it uses sky_off, and at every earlier hour sky_on.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20) {
                mapView.getOptions().setSkyBitmap(BitmapLoader.load(getResources(), R.drawable.sky_off));
            } else {
                mapView.getOptions().setSkyBitmap(BitmapLoader.load(getResources(), R.drawable.sky_on));
            }
            mapView.getOptions().setBackgroundPlaneDrawMode(2);
            mapView.getOptions().setBackgroundPlaneBitmap(BitmapLoader.load(getResources(), R.drawable.background_plane));
            mapView.getOptions().setClearColor(Color.WHITE);
            // Cache sizes in bytes: 40 MB for textures, 8 MB compressed, and 100 MB on disk under
            // the app's mapcache database path.
            mapView.getOptions().setTextureCacheSize(40 * 1024 * 1024);
            mapView.getOptions().setCompressedCacheSize(8 * 1024 * 1024);
            mapView.getOptions().setPersistentCachePath(AppState.INSTANCE.getContext().getDatabasePath("mapcache").getPath());
            mapView.getOptions().setPersistentCacheSize(100 * 1024 * 1024);
            // Layers are added in this order: the self-marker scene, the cluster scene from
            // setupClusterLayer, then the optional building layer.
            markerLayer = new Scene(layer.getProjection());
            mapView.getLayers().addLayer(markerLayer);
            // Must run after the base layer is set, because setupClusterLayer reads its
            // projection.
            setupClusterLayer();
            if (AppState.INSTANCE.getSettings().isBuildingEnabled()) {
                // Marker layer
                BaseOptions.BaseOptionsBuilder<?> bBuilder = MarkerOptions.builder();
                // Semi-transparent yellow (alpha 200), registered below under zoom level 19.
                bBuilder.setColor(Color.argb(200, 255, 255, 0));
                MarkerOptions defColor = ((MarkerOptions.MarkerOptionsBuilder<?>) bBuilder).build();
                ZoomLevels<MarkerOptions> defMarkerZoomLevels = new ZoomLevels<>(null);
                int minZoom = 19;
                defMarkerZoomLevels.put(minZoom, defColor);
                TextStyle.TextStyleBuilder<?> styleBuilder = TextStyle.builder();
                styleBuilder.setTitle(Typeface.create("Arial", Typeface.BOLD), AppState.INSTANCE.getActivity().getResources().getDimensionPixelSize(R.dimen.myFont3Size));
                styleBuilder.setSubtitle(Typeface.create("Arial", Typeface.NORMAL), AppState.INSTANCE.getActivity().getResources().getDimensionPixelSize(R.dimen.myFont2Size));
                TextStyle style = styleBuilder.build();
                WifiMarkerLayer buildings = new WifiMarkerLayer(mapView, new WebMercatorProjection(), 90.0f / 10, new ZeroPatch(), 0xFFFFFFFF, 0xFF888888, defMarkerZoomLevels, style);
                RouteLayer buildingLayer = new RouteLayer(buildings);
                mapView.getLayers().addLayer(buildingLayer);
            }
            MapEventListener eventListener = new MapEventListener(mapView);
            mapView.getOptions().setOverlayHost(eventListener);
            mapView.resumeMap();
            LocationTracker locationTracker = AppState.INSTANCE.getLocationTracker();
            // Listeners are registered only in this branch, so the callbacks that touch mapView
            // never run while the map is disabled.
            locationTracker.addListener(listener);
            AppState.INSTANCE.getCompass().addListener(listener);
            AppState.INSTANCE.getWifiScanner().addListener(listener);
            // Seeds the self marker from the tracker's last known fix, so the map does not wait
            // for a fresh callback.
            lastLocation = locationTracker.getLastLocation();
            if (lastLocation != null) {
                updateLocationMarker(true);
            }
            // Recenter on demand
            rootView.findViewById(R.id.recenter).setOnClickListener(view -> {
                if (lastLocation == null) {
                    return;
                }
                Point2D point2D = mapView.getLayers().getProjection().project(lastLocation.getLongitude(), lastLocation.getLatitude());
                mapView.setFocusPoint(point2D);
            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed even when the map was disabled and they were never added.
        AppState.INSTANCE.getCompass().removeListener(listener);
        AppState.INSTANCE.getLocationTracker().removeListener(listener);
        AppState.INSTANCE.getWifiScanner().removeListener(listener);
        if (mapEnabled) {
            mapView.pauseMap();
        }
        // Both sets are cleared, so a recreated view starts without remembered networks.
        networkMarkers.clear();
        scannedNetworks.clear();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapEnabled) {
            mapView.onPause();
        }
    }

    /**
     * Creates markerCollection, the list the clusterer reads, and adds the cluster scene to the
     * map; addOrUpdateNetwork and onScanResult depend on markerCollection existing.
     */
    void setupClusterLayer() {
        markerCollection = new ListSource<>(mapView.getLayers().getBaseLayer().getProjection());
        MarkerClusterer.ClusterProjection<Marker> projection = new MarkerClusterer.ClusterProjection<Marker>() {
            // Caches one marker style per cluster size, so every cluster of the same count shares
            // one bitmap. Entries are never evicted, leaving one entry per distinct size seen.
            private final Map<Integer, BitmapMarkerOptions> markerCache = new TreeMap<>();

            @Override
            public Point2D getPosition(Marker data) {
                return data.getAnchor();
            }

            @Override
            public synchronized Marker createCluster(List<Marker> clusterData, Point2D center) {
                BitmapMarkerOptions clusterOptions = markerCache.get(clusterData.size());
                if (clusterOptions == null) {
                    Bitmap cluster = Bitmap.createBitmap(BitmapLoader.load(getResources(), R.drawable.cluster));
                    // The loaded bitmap is copied into a mutable ARGB_8888 bitmap, because a
                    // Canvas can only draw into a mutable bitmap.
                    Bitmap bitmap = cluster.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFont2Size));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(200);
                    paint.setStyle(Paint.Style.FILL);
                    float xPos = (cluster.getWidth() / 2.0f);
                    // The text is centered horizontally, with its baseline 2 dp below the image's
                    // vertical center.
                    float yPos = (cluster.getHeight() / 2.0f) + dpToPx(2);
                    canvas.drawText(Integer.toString(clusterData.size()), xPos, yPos, paint);
                    clusterOptions = BitmapMarkerOptions.builder().setNormalBitmap(bitmap).setAnchorY(markerScale).build();
                    markerCache.put(clusterData.size(), clusterOptions);
                }
                return new Marker(center, null, clusterOptions, null);
            }
        };
        MarkerClusterer clusterer = new MarkerClusterer<>(markerCollection, 0.05f, 2, projection);
        Scene layer = new Scene(clusterer);
        mapView.getLayers().addLayer(layer);
    }

    /**
     * A network whose BSSID is already known replaces its stored entry, and its marker is rebuilt
     * only on a significant change. An unknown BSSID is added only if no stored network has the
     * same SSID.
     */
    public void addOrUpdateNetwork(WifiNetwork network) {
        boolean found = false;
        for (WifiNetwork snetwork : scannedNetworks) {
            if (snetwork.getBssid().equals(network.getBssid())) {
                // The stored entry is replaced before the marker check, while the marker keeps the
                // network it was built from. Later comparisons therefore measure drift from the
                // marker's position, not from the previous scan.
                scannedNetworks.remove(snetwork);
                scannedNetworks.add(network);
                found = true;
                break;
            }
        }
        Marker marker = null;
        if (found) {
            for (Marker m : networkMarkers) {
                WifiNetwork shown = (WifiNetwork) m.userData;
                // The match runs against the marker's own network, not the stored entry, because
                // addOrUpdateNetwork has already replaced that one.
                if (shown.equals(network)) {
                    if (isSignificantlyChanged(network, shown)) {
                        markerCollection.remove(m);
                        networkMarkers.remove(m);
                        BitmapMarkerOptions markerOptions = BitmapMarkerOptions.builder().setNormalBitmap(createWifiIcon(network)).setAnchorY(markerScale).setImageScale(0.2f).build();
                        TextStyle.TextStyleBuilder<?> styleBuilder = TextStyle.builder();
                        styleBuilder.setTitle(Typeface.create("Arial", Typeface.BOLD), getResources().getDimensionPixelSize(R.dimen.myFont3Size));
                        styleBuilder.setSubtitle(Typeface.create("Arial", Typeface.NORMAL), getResources().getDimensionPixelSize(R.dimen.myFont2Size));
                        TextStyle style = styleBuilder.build();
                        MapView label = new MapView(network.getSsid(), network.getDescription(), style);
                        Point2D point2D = mapView.getLayers().getBaseLayer().getProjection().project(network.getPosition().longitude, network.getPosition().latitude);
                        marker = new Marker(point2D, label, markerOptions, network);
                    } else {
                        // An insignificant change keeps the old marker as it is, though
                        // scannedNetworks already holds the new reading.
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
            boolean existing = false;
            for (WifiNetwork snetwork : scannedNetworks) {
                // Networks are deduplicated by SSID: with two access points named Cafe, the first
                // BSSID seen gets a marker and the second is skipped, and it is not stored either.
                if (snetwork.getSsid().equals(network.getSsid())) {
                    existing = true;
                    break;
                }
            }
            if (existing) {
                return;
            }
            scannedNetworks.add(network);
            BitmapMarkerOptions markerOptions = BitmapMarkerOptions.builder().setNormalBitmap(createWifiIcon(network)).setAnchorY(markerScale).setImageScale(0.2f).build();
            TextStyle.TextStyleBuilder<?> styleBuilder = TextStyle.builder();
            styleBuilder.setTitle(Typeface.create("Arial", Typeface.BOLD), getResources().getDimensionPixelSize(R.dimen.myFont3Size));
            styleBuilder.setSubtitle(Typeface.create("Arial", Typeface.NORMAL), getResources().getDimensionPixelSize(R.dimen.myFont2Size));
            TextStyle style = styleBuilder.build();
            MapView label = new MapView(network.getSsid(), network.getDescription(), style);
            Point2D point2D = mapView.getLayers().getBaseLayer().getProjection().project(network.getPosition().longitude, network.getPosition().latitude);
            marker = new Marker(point2D, label, markerOptions, network);
        }
        // Both sets must be updated together, because onScanResult finds markers to remove
        // through networkMarkers.
        networkMarkers.add(marker);
        markerCollection.add(marker);
    }
}
