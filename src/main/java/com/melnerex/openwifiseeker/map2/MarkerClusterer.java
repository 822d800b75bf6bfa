package com.melnerex.openwifiseeker.map2;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Vec2;
import app.geometry.ViewState;
import app.overlay.MapFeature;
import app.source.AbstractSource;
import app.source.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Class that clusters marker objects together, to reduce clutter on map surface
 */
public class MarkerClusterer<T extends MapFeature> extends AbstractSource<T> {

    /**
     * Interface, that needs to be implemented for ClusterProjection
     * @param <T> map element, that is being clustered
     */
    public interface ClusterProjection<T extends MapFeature> {

        /**
         * Method for creating a cluster from one or more marker
         * This will replace all markers, that this cluster is created of
         * @param items list of MapObjects, that form the cluster
         * @param center center of the cluster
         * @return MapObject, that will be shown instead of markers
         */
        T createCluster(List<T> items, Point2D center);

        /**
         * Get map coordinates for MapObject
         * @param item MapObject
         * @return Coordinates of the given object
         */
        Point2D getPosition(T item);
    }

    /**
     * Object for grouping markers into one clusterItem. Marker that became a clusterItem, can not be grouped in another one
     */
    private class ClusterItem {
        /**
         * Markers in the order they joined the cluster; the first one fixes the starting center.
         */
        List<T> items;
        Point2D center;

        ClusterItem(T item) {
            items = new ArrayList<>();
            items.add(item);
            center = projection.getPosition(item);
        }

        /**
         * Adds a marker to this clusterItem and moves the center to the mean position of all its markers
         * @param item MapObject, that is added as a part of this cluster
         */
        void addItem(T item) {
            Point2D p = projection.getPosition(item);

            // Rebuilds the running sum from the old mean times the old count, then divides by the
            // new count. Example: center (2,0) over 2 items plus (5,0) gives (2*2+5)/3 = 3.
            double x = center.x * items.size() + p.x;
            double y = center.y * items.size() + p.y;

            items.add(item);

            x /= items.size();
            y /= items.size();

            center = new Point2D(x, y);
        }
    }

    /**
     * This is a datasource from which tiles are created and where the clustering is applied to each tile
     */
    private Source<T> source;

    /**
     * Minimal number of marker to make a cluster
     */
    private int minClusterSize;

    /**
     * Cluster radius, scaled by the tile size of each zoom level
     */
    private float radius;
    private ClusterProjection<T> projection;

    /**
     * Create new MarkerClusterer object
     * @param source tiled source where the markers are stored
     * @param radius how big is the cluster radius, scaled by the tile size of each zoom level
     */
    public MarkerClusterer(Source<T> source, float radius, int minClusterSize, ClusterProjection<T> projection) {
        super(source.getProjection());
        this.source = source;
        this.radius = radius;
        this.minClusterSize = minClusterSize;
        this.projection = projection;
        // The clusters are made from the source's markers, so its changes are passed on.
        source.addListener(new Source.Listener() {
            @Override
            public void onReset() {
                notifyReset();
            }

            @Override
            public void onChanged(MapFeature feature) {
                update(feature);
            }
        });
    }

    /**
     * Groups objects whose positions lie within the radius of an existing cluster center
     * @param objects collection of <T> objects, that need to be clustered
     * @param bounds tile bounds in map coordinates
     * @return clusters and single objects whose markers all lie inside the bounds
     */
    private Collection<T> cluster(Collection<T> objects, double radius, Geometry bounds) {
        List<ClusterItem> items = new ArrayList<>();
        // Capacity is size+1 because PriorityQueue rejects an initial capacity of 0, which an
        // empty tile would otherwise give.
        PriorityQueue<T> queue = new PriorityQueue<>(objects.size() + 1, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return compareItems(a, b);
            }

            public int compareItems(T a, T b) {
                // Items with lower getPosition() are polled first and seed clusters, so they decide where
                // cluster centers start.
                if (a.getPosition() != b.getPosition()) {
                    return a.getPosition() < b.getPosition() ? -1 : 1;
                }

                // Tie-break by hash so equal getPosition() still gives a stable order.
                return Integer.compare(a.hashCode(), b.hashCode());
            }
        });

        queue.addAll(objects);

        Vec2 offset = new Vec2();

        while (!queue.isEmpty()) {
            T item = queue.poll();
            Point2D p = projection.getPosition(item);
            boolean match = false;

            // First match wins: an item joins the earliest cluster whose current center is within
            // radius, even if a later one is closer.
            for (ClusterItem clusterItem : items) {
                offset.set(p.x - clusterItem.center.x, p.y - clusterItem.center.y);

                // Squared distances are compared, so no square root is needed; a point exactly on
                // the radius still joins.
                if (offset.x * offset.x + offset.y * offset.y <= radius * radius) {
                    clusterItem.addItem(item);
                    match = true;
                    break;
                }
            }
            if (!match) {
                items.add(new ClusterItem(item));
            }
        }

        // store clusters
        Collection<T> clusters = new ArrayList<>();
        for(ClusterItem clusterItem: items) {
            // A cluster is dropped if any member lies outside the bounds, so clusters that cross
            // the padded edge are left to the neighbouring tile.
            boolean inside = true;
            for(T obj: clusterItem.items){
                if(!bounds.contains(projection.getPosition(obj))){
                    inside = false;
                    break;
                }
            }
            if(!inside)continue;

            // Groups smaller than minClusterSize are returned as their individual markers.
            if(clusterItem.items.size() >= minClusterSize){
                clusters.add(projection.createCluster(clusterItem.items, clusterItem.center));
            }else{
                clusters.addAll(clusterItem.items);
            }


        }

        return clusters;
    }

    /**
     * Helper method for creating an expanded bounds. this is used for eliminating possible clustered item that lies on a tile border
     * @param bounds bounds to expand
     * @param padding amount added on each side
     * @param maxBounds bounds that the result is limited to
     * @return expanded bounds
     */
    private Geometry expandBounds(Geometry bounds, double padding, Bounds maxBounds) {
        // Each side is clamped to maxBounds, so tiles at the map edge are padded only inward.
        double left = Math.max(bounds.minX - padding, maxBounds.minX);
        double right = Math.min(bounds.maxX + padding, maxBounds.maxX);
        double bottom = Math.max(bounds.minY - padding, maxBounds.minY);
        double top = Math.min(bounds.maxY + padding, maxBounds.maxY);

        return new Geometry(left, right, bottom, top);
    }


    /**
     * Method that returns clustered markers for a given tile.
     * Markers are loaded from the tile expanded by twice the cluster radius; only clusters whose markers
     * all lie within the tile expanded by the cluster radius are returned
     * @param tile Tile object, that presents the requested tile
     * @return Collection of <T> objects that are inside the given tile
     */
    @Override
    public Collection<T> query(ViewState tile) {

        int zoom = tile.zoomLevel;

        Geometry bounds = getProjection().transform(tile.geometry);
        Bounds maxBounds = source.getProjection().getBounds();

        // Number of tiles per axis at this zoom, e.g. zoom 3 gives 8; zoom must stay below 63 for
        // the shift to be valid.
        long mapSize = 1 << zoom;

        // Converts the per-tile radius into map units; for example, radius 0.5 with extent 2 at
        // zoom 1 gives 0.5*2/1 = 1.
        double radius = this.radius * Math.max(maxBounds.height(), maxBounds.width())  / (0.5 * mapSize);

        // Loads with twice the radius, so clusters whose centers lie near the tile edge still see
        // all their members.
        ViewState paddedTile = new ViewState(expandBounds(bounds, radius*2, maxBounds), tile.camera, tile.projection);

        Collection<T> objs = source.query(paddedTile);

        // Keeps only clusters fully inside the tile plus one radius; a cluster straddling the
        // border can therefore be returned by both tiles.
        return cluster(objs, radius, expandBounds(bounds, radius, maxBounds));
    }
}
