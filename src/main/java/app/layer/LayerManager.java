/*
 * Keeps a map's layers: one optional base layer plus an ordered overlay list, guarded by a
 * reentrant lock. Mutators change the base or the overlays under the lock and clear the derived
 * lists. Outside the lock they then attach or detach the layer and tell the map's renderer.
 * Readers rebuild the derived lists on demand under the same lock, with the base first and
 * overlays in insertion order, and return unmodifiable views. onAttach and onDetach rebuild
 * eagerly and notify each data layer.
 */
package app.layer;

import map.layer.DataLayer;
import app.geometry.MapModel;
import app.overlay.MapFeature;
import app.projection2.Terrain;
import app.projection2.WebMercatorProjection;
import app.raster.RasterLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LayerManager {
	
	public final static Terrain DEFAULT_PROJECTION = new WebMercatorProjection();
    private final ReentrantLock lock = new ReentrantLock();
    private final List<MapLayer> overlays = new LinkedList<MapLayer>();
    private final MapModel map;

	private MapLayer baseLayer;
    /**
     * Derived lists; null means stale, and the next reader rebuilds them under the lock.
     */
    private volatile List<MapLayer> allLayers;
    private volatile List<VectorLayer> vectorLayers;
    private volatile List<DataLayer<MapFeature>> listeners;

	public LayerManager(MapModel map) {
        this.map = map;
    }

	/**
	 * Only clears the lists; the rebuild is deferred to the next getter, so many changes cost one
	 * rebuild.
	 */
	private void invalidateCaches() {
        allLayers = null;
        vectorLayers = null;
        listeners = null;
    }

	/**
	 * Must run with the lock held. A layer can land in several lists, one for each interface it
	 * implements, and a layer that is both base and overlay appears twice.
	 */
	private void rebuildCaches() {
        List<MapLayer> all = new ArrayList<MapLayer>(overlays.size() + 1);
        List<VectorLayer> vectors = new ArrayList<VectorLayer>(overlays.size() + 1);
        List<RasterLayer> rasters = new ArrayList<RasterLayer>(overlays.size() + 1);
        List<DataLayer<MapFeature>> dataListeners = new ArrayList<DataLayer<MapFeature>>(overlays.size() + 1);

        MapLayer base = baseLayer;
        if (base != null) {
            all.add(base);
            if (base instanceof VectorLayer) {
                vectors.add((VectorLayer) base);
            }
            if (base instanceof RasterLayer) {
                rasters.add((RasterLayer) base);
            }
            if (base instanceof DataLayer) {
                dataListeners.add((DataLayer<MapFeature>) base);
            }
        }

        for (MapLayer overlay : overlays) {
            all.add(overlay);
            if (overlay instanceof VectorLayer) {
                vectors.add((VectorLayer) overlay);
            }
            if (overlay instanceof RasterLayer) {
                rasters.add((RasterLayer) overlay);
            }
            if (overlay instanceof DataLayer) {
                dataListeners.add((DataLayer<MapFeature>) overlay);
            }
        }

        this.allLayers = Collections.unmodifiableList(all);
        this.vectorLayers = Collections.unmodifiableList(vectors);
        Collections.unmodifiableList(rasters);
        this.listeners = Collections.unmodifiableList(dataListeners);
    }


    public void addLayer(MapLayer l) {
		// Attaching happens before the layer joins the list, outside the lock, because setMap
		// calls back into the renderer.
		l.setMap(map);

        lock.lock();
        try {
            this.overlays.add(l);
            invalidateCaches();
        } finally {
            lock.unlock();
        }

		// The renderer is notified after unlocking, so its callbacks cannot run while the lock is
		// held.
		this.map.renderer.onLayerChanged(l);
    }


    /**
     * Detaches an overlay; the base layer is replaced through setBaseLayer instead.
     */
    public void removeLayer(MapLayer l) {
        boolean removed;
        lock.lock();
        try {
            // A layer that is also the base layer keeps its map even when removed as an overlay; a
            // layer not in the list is not detached.
            removed = this.overlays.remove(l) && l != baseLayer;
            invalidateCaches();
        } finally {
            lock.unlock();
        }
        if (removed) {
            l.setMap(null);
        }
        this.map.renderer.onLayerChanged(l);
    }

    /**
     * The returned list is a snapshot: later changes build a new list and never alter one already
     * handed out.
     */
    public List<MapLayer> getLayers() {
        lock.lock();
        try {
            if (this.allLayers == null) {
                rebuildCaches();
            }
            return this.allLayers;

        } finally {
            lock.unlock();
        }
    }


    public MapLayer getBaseLayer() {
		return this.baseLayer;
	}


    /**
     * Without a base layer, positions fall back to the shared Web Mercator instance.
     */
    public Terrain getProjection() {
        lock.lock();
        try {
            if (baseLayer != null) {
                return baseLayer.getProjection();
            } else {
                return DEFAULT_PROJECTION;
            }

        } finally {
            lock.unlock();
        }
    }


    public List<VectorLayer> getVectorLayers() {
        lock.lock();
        try {
            if (vectorLayers == null) {
                rebuildCaches();
            }
            return vectorLayers;

        } finally {
            lock.unlock();
        }
    }

	/**
	 * The rebuild is forced, not lazy, so the loop sees every current data layer.
	 */
	public void onAttach() {
        lock.lock();
        try {
            rebuildCaches();
            for (DataLayer<MapFeature> l : listeners) {
                l.invalidateItems();
            }
        } finally {
            lock.unlock();
        }
    }
	
	public void onDetach() {
        lock.lock();
        try {
            rebuildCaches();
            for (DataLayer<MapFeature> l : listeners) {
                l.onDataUpdated();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * The new base is attached before the swap. The renderer is told of the change, then
     * updateLayer runs for it, even when the layer is null.
     */
    public void setBaseLayer(MapLayer layer) {
        if(layer != null){
        	layer.setMap(this.map);
        }

        MapLayer prevLayer;
        boolean detach;

        lock.lock();
        try {
            prevLayer = this.baseLayer;
            this.baseLayer = layer;
             invalidateCaches();
            // The previous base is detached only if it was really replaced and is not also an
            // overlay, because an overlay still needs its map. Decided under the lock, as the list
            // and the base change on other threads.
            detach = prevLayer != null && layer != prevLayer && !overlays.contains(prevLayer);
        } finally {
            lock.unlock();
        }

        if(detach){
            prevLayer.setMap(null);
        }

        this.map.renderer.onLayerChanged(layer);

        //notifies the context about the tiles of the current zoom
		this.map.renderer.updateLayer(layer);
    }

}
