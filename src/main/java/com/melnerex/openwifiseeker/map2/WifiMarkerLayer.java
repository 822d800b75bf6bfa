package com.melnerex.openwifiseeker.map2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.geom.patch.DistanceField;
import app.geom.patch.ExtrudedPolygon;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.ViewState;
import app.marker.MarkerOptions;
import app.marker.TextStyle;
import app.marker.ZoomLevels;
import app.overlay.Polygon3D;
import app.projection2.Terrain;
import app.source.AbstractSource;
import app.view.MapView;

import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;

/**
 * The map's 3D buildings, the source of a Polygon3D layer. The first query of an area loads its
 * buildings from Overpass on a background thread; they are kept, the layer is told and the map
 * redrawn. Each building becomes an extruded polygon, labelled with its name when it has one.
 */
public class WifiMarkerLayer extends AbstractSource<Polygon3D> {
    private static final String TAG = "WifiMarkerLayer";
    /** Metres per level, for a building that gives its levels but no height. */
    private static final float LEVEL_HEIGHT = 3;

    private final MyMapViewOSM3D mapView;
    private final float defaultHeight;
    private final DistanceField roof;
    private final int topColor;
    private final int sideColor;
    private final ZoomLevels<MarkerOptions> zoomLevels;
    private final TextStyle labelStyle;
    /** The areas asked for, loaded or loading, in degrees (longitude x, latitude y). */
    private final List<Geometry> areas = new ArrayList<>();
    /** The polygons loaded, by building id, and the extent of each in degrees. */
    private final Map<String, Polygon3D> buildings = new HashMap<>();
    private final Map<Polygon3D, Geometry> extents = new HashMap<>();

    public WifiMarkerLayer(MyMapViewOSM3D mapView, Terrain projection, float defaultHeight, DistanceField roof,
                           int topColor, int sideColor, ZoomLevels<MarkerOptions> zoomLevels, TextStyle labelStyle) {
        super(projection);
        this.mapView = mapView;
        this.defaultHeight = defaultHeight;
        this.roof = roof;
        this.topColor = topColor;
        this.sideColor = sideColor;
        this.zoomLevels = zoomLevels;
        this.labelStyle = labelStyle;
    }

    /** The buildings loaded that lie in the view; a view not yet asked for starts its load. */
    @Override
    public Collection<Polygon3D> query(ViewState vs) {
        final Geometry view = vs.geometry;
        List<Polygon3D> result = new ArrayList<>();
        // Guards areas and extents, which the load threads fill.
        synchronized (this) {
            boolean asked = false;
            for (Geometry area : areas) {
                // A view counts as asked only when one earlier area contains it whole. A view that
                // merely overlaps loaded areas starts its own load, and buildings already loaded
                // are then skipped by id.
                asked |= area.contains(view);
            }
            if (!asked) {
                // The area is recorded before the thread starts, so repeated queries of the same
                // view don't load it twice. A failed load removes it again.
                areas.add(view);
                new Thread(() -> load(view), TAG).start();
            }
            for (Map.Entry<Polygon3D, Geometry> e : extents.entrySet()) {
                if (view.intersects(e.getValue())) {
                    result.add(e.getKey());
                }
            }
        }
        // The result is a new list, so it is safe to use after the lock is released.
        return result;
    }

    private void load(Geometry area) {
        // A view's area is in longitude (x) and latitude (y), as the engine's sources take it.
        List<Building> loaded;
        try {
            // The arguments are minimum latitude, minimum longitude, maximum latitude and maximum
            // longitude.
            loaded = OverpassClient.loadBuildings(area.minY, area.minX, area.maxY, area.maxX);
        } catch (Exception e) {
            Log.w(TAG, "no buildings for " + area.minY + "," + area.minX + "," + area.maxY + "," + area.maxX, e);
            synchronized (this) {
                // asked again at the next query
                areas.remove(area);
            }
            return;
        }
        synchronized (this) {
            for (Building building : loaded) {
                List<Point2D> ring = new ArrayList<>();
                List<Point2D> outline = new ArrayList<>();
                for (NodePoint p : building.getPoints()) {
                    double lon = Double.parseDouble(p.getLon()), lat = Double.parseDouble(p.getLat());
                    outline.add(new Point2D(lon, lat));
                    // ring is projected for the polygon; outline stays in degrees to test against
                    // the view.
                    ring.add(projection.project(lon, lat));
                }
                // A closed way repeats its first node; the polygon closes itself.
                if (ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1))) {
                    ring.remove(ring.size() - 1);
                }
                // Fewer than three points make no polygon. A building already loaded from an
                // overlapping area keeps its first polygon.
                if (ring.size() >= 3 && !buildings.containsKey(building.getId())) {
                    Polygon3D polygon = toPolygon(building, ring);
                    buildings.put(building.getId(), polygon);
                    extents.put(polygon, new Geometry(outline.toArray(new Point2D[0])));
                }
            }
        }
        // Called outside the lock.
        notifyReset();
        mapView.requestRender();
    }

    private Polygon3D toPolygon(Building building, List<Point2D> ring) {
        Map<String, String> tags = building.getTags();
        // Height comes from the height tag, else from levels times LEVEL_HEIGHT (for example "4"
        // gives 12 m), else defaultHeight.
        float height = metres(tags.get("height"), -1);
        if (height < 0) {
            float levels = metres(tags.get("building:levels"), -1);
            height = levels < 0 ? defaultHeight : levels * LEVEL_HEIGHT;
        }
        String name = tags.get("name");
        // Only named buildings get a label; the address tag may be absent.
        MapView label = name == null ? null : new MapView(name, tags.get("address"), labelStyle);
        // ExtrudedPolygon lays the roof at its elevation argument and runs the walls from there down
        // to its height argument, both in metres above the ground: the top, then min_height.
        return new ExtrudedPolygon(ring, null, height, metres(tags.get("min_height"), 0), roof, topColor, sideColor,
                label, zoomLevels, building);
    }

    /** The number a tag starts with ("12", "12.5 m"), or the given value when it has none. */
    private static float metres(String value, float otherwise) {
        try {
            // "12.5 m" splits at the space, giving 12.5. "-3", "" and "1.2.3" throw
            // NumberFormatException, so a negative or unreadable value counts as missing.
            return value == null ? otherwise : Float.parseFloat(value.trim().split("[^0-9.]")[0]);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
