package map.layer;

import app.cache.ByteArrayCache;
import app.cache.ObjectCache;
import app.executor.CancelableTask;
import app.geometry.Bounds;
import app.geometry.ByteHolder;
import app.geometry.MapModel;
import app.graphics.ChainedTable;
import app.graphics.LongKeyMap;
import app.layer.VectorLayer;
import app.log.AppLog;
import app.overlay.AbstractOverlay;
import app.overlay.Marker;
import app.overlay.PathSurface;
import app.scene.MeshBuffers;
import app.scene.QuadNode;
import app.scene.TileKey;
import app.source.Observable;
import app.tile.Tile;
import app.tile.TileFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds two element layers from loaded tiles: path surfaces at index 0, markers at index 1.
 */
public class VectorTileLayer extends VectorLayer {
    protected SourceListener sourceListener;
    protected Observable dataSource;
    protected TileFactory tileFactory;

    // tiles loaded per quadtree node, guarded by the map itself
    private Map<QuadNode, Tile> loadedTiles = new HashMap<>();
    private volatile List<MeshBuffers> tileRefs;
    /**
     * Empty until the first rebuild with tile refs; then holds a FlagLayer at 0 and a Scene at 1,
     * which rebuildLayers casts to.
     */
    private volatile List<ElementLayer<?>> layers = new ArrayList<>();
    /**
     * Bumped once per applyUpdates.
     */
    private volatile AtomicLong revision2 = new AtomicLong();

    protected VectorTileLayer() {
        super(null, 0, 0, 0);
    }

    /**
     * Posted under the inherited revision; without an attached map the task is dropped.
     */
    protected void postTask(Runnable task) {
        MapModel model = getMap();
        if (model != null)
            model.executor.execute(task, this.revision);
    }

    /**
     * tile is the node being displayed, bounds the node whose data is loaded; only bounds' level
     * is checked against the zoom range.
     */
    public void requestTile(QuadNode tile, QuadNode bounds) {
        // termination condition for ill-set tile sources
        if (dataSource == null) {
            String msg = "VectorTileLayer: data source not set!";
            throw new IllegalArgumentException(msg);
        }

        // range floor and ceiling
        int level = bounds.level;
        // Both ends are inclusive.
        if ((level < minZoom) || (level > maxZoom))
            return;

        // local caches
        MapModel model = getMap();

        // terminate processing if no map is available currently
        if (model == null)
            return;

        // load without preloaded tile data
        LoadTileTask updater = new LoadTileTask(tile, bounds, null, model);
        // Constructing the task already marks the tile as pending.
        postTask(updater);
    }

    /**
     * Rebuilds both layers by position key: features already shown are kept for positions still
     * present in the tiles, and only free positions take the tile's own objects.
     */
    protected synchronized void rebuildLayers() {
        // take a snapshot of the current tile refs
        List<MeshBuffers> cached = tileRefs;

        // no tile refs yet
        if (cached == null) {
            layers = new ArrayList<>();
            return;
        }

        // output caches for the new layers
        LongKeyMap<PathSurface> surfaces = new ChainedTable<>();
        LongKeyMap<Marker> markers = new ChainedTable<>();

        // temporary cache for the existing features (to swap overlays efficiently)
        LongKeyMap<PathSurface> existingSurfaces = new ChainedTable<>();
        LongKeyMap<Marker> existingMarkers = new ChainedTable<>();

        // On the first rebuild layers is empty, so nothing is reused.
        for (ElementLayer<?> featureLayer : layers) {
            // check for all overlay types
            for (AbstractOverlay feature : featureLayer.getItems()) {
                // use discretized positions as keys
                if (feature.getPosition() == -1L)
                    continue;

                // add to transient storage
                if (feature instanceof Marker) {
                    Marker marker = (Marker) feature;
                    // If two features share a position, the one seen last is kept for reuse.
                    existingMarkers.put(feature.getPosition(), marker);
                }
                else if (feature instanceof PathSurface) {
                    PathSurface surface = (PathSurface) feature;
                    existingSurfaces.put(feature.getPosition(), surface);
                }
            }
        }

        // first reuse the existing features for positions that are still present in the tiles
        for (MeshBuffers ref : cached) {
            // grab tile from cache, under the lock the loaders write under
            Tile tile = getTile(ref.key.node);
            // Tiles evicted by applyUpdates or not yet loaded are skipped.
            if (tile == null) continue;

            // collect overlays
            for (ElementLayer<?> featureLayer : tile.getLayers()) {
                // check for all overlay types
                for (AbstractOverlay feature : featureLayer.getItems()) {
                    // use discretized positions as keys
                    if (feature.getPosition() == -1L)
                        continue;

                    if (feature instanceof Marker) {
                        // try loading from cache
                        Marker updated = (Marker) feature;
                        // The existing marker object is kept and only takes the tile's frames, so
                        // the same object stays in the rebuilt layer.
                        Marker marker = existingMarkers.get(feature.getPosition());

                        // ...unless the position is already taken
                        if ((marker != null) && !markers.containsKey(feature.getPosition())) {
                            // take over the new frames
                            marker.setOptions(updated.getOptions());

                            // set new style level
                            marker.setZoomLevel(0);

                            // add to the rebuilt layer
                            markers.put(feature.getPosition(), marker);
                        }
                    }
                    else if (feature instanceof PathSurface) {
                        // try loading from cache
                        PathSurface updated = (PathSurface) feature;
                        // Same as for markers: the existing surface is kept and only takes the
                        // tile's font.
                        PathSurface surface = existingSurfaces.get(feature.getPosition());

                        // ...unless the position is already taken
                        if ((surface != null) && !surfaces.containsKey(feature.getPosition())) {
                            // set new font
                            surface.setFont(updated.getFont());

                            // set new style level
                            surface.setZoomLevel(0);

                            // add to the rebuilt layer
                            surfaces.put(feature.getPosition(), surface);
                        }
                    }
                }
            }
        }

        // now embrace new overlays, essentially looking for extra ones
        for (MeshBuffers ref : cached) {
            // grab tile from cache, under the lock the loaders write under
            Tile tile = getTile(ref.key.node);
            // Runs after the reuse pass, so a reused feature keeps its position and a tile feature
            // fills only positions still free.
            if (tile == null) continue;

            // collect overlays
            for (ElementLayer<?> featureLayer : tile.getLayers()) {
                // check for all overlay types
                for (AbstractOverlay feature : featureLayer.getItems()) {
                    // use discretized positions as keys
                    if (feature.getPosition() == -1L)
                        continue;

                    if (feature instanceof Marker) {
                        // skip positions already taken
                        if (!markers.containsKey(feature.getPosition()))
                            markers.put(feature.getPosition(), (Marker) feature);
                    }
                    else if (feature instanceof PathSurface) {
                        if (!surfaces.containsKey(feature.getPosition()))
                            surfaces.put(feature.getPosition(), (PathSurface) feature);
                    }
                }
            }
        }

        // Created once; later rebuilds only replace the items of the same two layers.
        if (layers.isEmpty()) {
            List<ElementLayer<?>> newLayers = new ArrayList<>();

            // path surfaces first
            FlagLayer surfaceLayer = new FlagLayer(this.getProjection());

            // hidden by default
            surfaceLayer.setVisible(false);
            surfaceLayer.setFadeEnabled(true);
            newLayers.add(surfaceLayer);

            // markers second
            ElementLayer<Marker> markerLayer = new Scene(this.getProjection());

            // hidden by default
            markerLayer.setVisible(false);
            newLayers.add(markerLayer);

            // Assigned only after both layers are built, so readers never see a one-element list.
            layers = newLayers;
        }

        // update and return
        ((FlagLayer) layers.get(0)).setItems(new ArrayList<>(surfaces.values()));
        ((Scene) layers.get(1)).setItems(new ArrayList<>(markers.values()));
    }

    /**
     * @return the list of cached {@link ElementLayer}s, accessed through an index
     */
    public List<ElementLayer<?>> getLayers() {
        return layers;
    }

    protected Bounds computeTileBounds(QuadNode root, QuadNode node) {
        float left = 0.f, top = 0.f, size = 1.f;

        while (node != root) {
            left += QuadNode.childX(0, node.quadrant);
            top += QuadNode.childY(0, node.quadrant);

            left *= 0.5f;
            top *= 0.5f;

            size *= 0.5f;
            node = node.parent;
        }

        // Bounds of node as a fraction of root; each step adds the quadrant offset and halves
        // everything, so size halves per level. For node equal to root this yields (0, 1, 1, 0).
        // root must be node or one of its ancestors, or the walk reaches a null parent and throws.
        return new Bounds(left, top + size, left + size, top);
    }

    public List<MeshBuffers> getTileRefs() {
        return tileRefs;
    }

    /**
     * Read under the map's own lock, the same one the loaders write under.
     */
    public Tile getTile(QuadNode key) {
        synchronized (loadedTiles) {
            return loadedTiles.get(key);
        }
    }

    /**
     * Listener registered on the data source while the layer is attached to a map.
     */
    protected class SourceListener implements Observable.Callback {
    }

    protected void addSourceListener() {
        dataSource.addListener(this.sourceListener = new SourceListener());
    }

    // delegating and utility methods
    protected void removeSourceListener() {
        dataSource.removeListener(this.sourceListener);
        this.sourceListener = null;
    }

    @Override
    public synchronized void setMap(MapModel model) {
        super.setMap(model);

        // Listeners are managed only when a data source is set; one listener per attach.
        if (dataSource != null) {
            if ((model != null) && (this.sourceListener == null))
                this.addSourceListener();
            else if ((model == null) && (this.sourceListener != null))
                this.removeSourceListener();
        }
    }

    @Override
    public boolean isReady() {
        // Always reports not ready.
        return false;
    }

    @Override
    public boolean populate(final QuadNode tile, List<TileKey> loaded) {
        // local caches
        MapModel model = getMap();

        // terminate processing if no map is available currently
        if (model == null)
            return false;

        QuadNode minimal = tile;
        // Walks up to the deepest level the source provides; with count 14 and a level 16 tile it
        // climbs two parents.
        while (minimal.level > dataSource.count())
            minimal = minimal.parent;

        // build lookup keys
        ObjectCache cache = model.tileCache;
        ByteArrayCache holders = model.byteCache;

        // check whether there is a suitable tile descriptor
        long tileKey = this.keyOffset + tile.id;
        Tile descriptor = cache.get(tileKey);

        // if yes, use it directly
        if (descriptor != null) {
            synchronized (this.loadedTiles) {
                this.loadedTiles.put(tile, descriptor);
            }

            // we deliver a perfect fit in
            loaded.add(new TileKey(tileKey, tile));
            // An exact descriptor ends the search; no load is scheduled.
            return true;
        }

        // scout for any valid tiles that may be loaded into the cache (still relevant)
        TileKey ref = null;
        for (QuadNode parent = tile.parent; parent != null; parent = parent.parent) {
            // use discretized positions as keys
            long parentKey = this.keyOffset + parent.id;

            Tile parentDescriptor = cache.peek(parentKey);

            // if nothing was found, continue peeking at more distant parents
            if (parentDescriptor == null)
                continue;

            // add to bookkeeping
            synchronized (this.loadedTiles) {
                // The parent's descriptor is stored under the requested tile, so it is found and
                // evicted by that tile's node.
                this.loadedTiles.put(tile, parentDescriptor);
            }

            // use the closest parent available
            ref = new TileKey(parentKey, tile);
            // Only the nearest cached parent is used.
            break;
        }

        // return the first encountered parent
        if (ref != null) {
            loaded.add(ref);
        }
        // no parent suitable, so let's check for any child in the cache
        // without proper descendants the viewport will display nothing
        else {
            // Each cached child is kept under its own node; zero to four may be added.
            for (int i = 0; i < 4; ++i) {
                // try all the children
                QuadNode descendant = tile.childAt(i);
                long descendantKey = this.keyOffset + descendant.id;
                Tile descendantDescriptor = cache.peek(descendantKey);

                // register it, if found
                if (descendantDescriptor == null)
                    continue;

                // add to bookkeeping
                synchronized (this.loadedTiles) {
                    this.loadedTiles.put(descendant, descendantDescriptor);
                }

                // register every child found
                loaded.add(new TileKey(descendantKey, descendant));
            }
        }

        // skip loading if the tile is already being loaded
        if (model.pendingTiles.contains(this.keyOffset + tile.id))
            return true;

        // raw tile data, if cached
        byte[] encoded = null;

        // the byte cache is read only when byte caching is on
        if (this.isByteCaching())
            encoded = holders.get(this.keyOffset + minimal.id);

        if (encoded == null) {
            // no cached bytes: read them from the persistent cache if possible, else request the tile
            if (isPersistentCaching()
                    && model.persistentCache.contains(this.keyOffset + minimal.id)) {
                DataSourceFetchTask updater = new DataSourceFetchTask(tile, minimal, model);
                model.executor.execute(updater, Integer.MAX_VALUE);
            }
            else {
                requestTile(tile, minimal);
            }
        }
        else {
            // run a parse task
            ByteHolder holder = new ByteHolder(encoded);
            LoadTileTask updater = new LoadTileTask(tile, minimal, holder, model);
            model.executor.execute(updater, Integer.MAX_VALUE);
        }

        // True whenever a map is attached, including when loading is already pending.
        return true;
    }

    @Override
    public void applyUpdates(final List<MeshBuffers> indices) {
        this.tileRefs = indices;

        // collect the nodes still in use
        Set<QuadNode> evictionCandidates = new HashSet<>();
        if (indices != null) {
            for (MeshBuffers mesh : indices)
                evictionCandidates.add(mesh.key.node);
        }

        // purge cached tiles no longer in demand
        // we need this step to avoid iterating over stale tiles in #rebuildLayers
        synchronized (this.loadedTiles) {
            for (Iterator<Map.Entry<QuadNode, Tile>> it = loadedTiles.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<QuadNode, Tile> e = it.next();

                // check whether the tile is active
                if (evictionCandidates.contains(e.getKey()))
                    continue;

                // evict, if stale
                it.remove();
            }
        }

        // refresh elements
        rebuildLayers();

        // bump the revision
        revision2.incrementAndGet();

        // refresh the UI
        MapModel mapModel = this.getMap();
        if (mapModel != null)
            mapModel.renderer.onLayerChanged(this);
    }

    /**
     * Short-lived worker that invokes the tile factory.
     */
    private class LoadTileTask implements CancelableTask {
        private final QuadNode tileKey;
        private final QuadNode node;
        private final MapModel map;
        private final ByteHolder tileData;

        /**
         * Marks the tile pending on construction; run and cancel both clear the mark.
         */
        public LoadTileTask(QuadNode _tile, QuadNode _node, ByteHolder _tileData, MapModel _map) {
            this.tileKey = _tile;
            this.node = _node;
            this.map = _map;
            this.tileData = _tileData;

            // IMPORTANT: lock tiles that currently being loaded
            map.pendingTiles.add(VectorTileLayer.this.keyOffset + tileKey.id);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        @Override
        public void cancel() {
            // release lock to allow reissuing the task
            map.pendingTiles.remove(VectorTileLayer.this.keyOffset + tileKey.id);
        }

        @Override
        public void run() {
            try {
                // local caches
                QuadNode key = this.node;

                // invoke factory
                ByteHolder holder = this.tileData;
                // Resolved on the worker thread when no bytes were handed in.
                if (holder == null)
                    holder = dataSource.resolve(key);

                if (holder == null) {
                    String msg = "LoadTileTask: no tile data";
                    AppLog.error(msg);
                }
                else {
                    // match the descriptor with the tile data
                    Tile descriptor = tileFactory.createTile(key, holder, tileKey, computeTileBounds(key, this.tileKey));

                    if (descriptor == null) {
                        String msg = "LoadTileTask: could not create tile";
                        AppLog.error(msg);
                    }
                    else {
                        // obtain the original data
                        byte[] rawData = holder.getData();

                        // keep the raw data in the persistent cache, if enabled
                        if (isPersistentCaching())
                            map.persistentCache.put(VectorTileLayer.this.keyOffset + key.id, rawData);

                        // keep the raw data in the byte cache, if enabled
                        if (isByteCaching())
                            map.byteCache.put(VectorTileLayer.this.keyOffset + key.id, rawData);

                        // add to the set of loaded tiles
                        synchronized (loadedTiles) {
                            // Raw data and this entry are keyed by the data node, while the
                            // descriptor cache below uses the displayed tile.
                            loadedTiles.put(key, descriptor);
                        }

                        // cache the tile descriptor
                        map.tileCache.put(VectorTileLayer.this.keyOffset + tileKey.id, descriptor);
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged; the pending mark is still cleared afterwards, so the
                // tile can be requested again.
                String msg = "LoadTileTask: failed to fetch tile: " + e.getMessage();
                AppLog.error(msg);
            }

            // another thread can again start loading the asset
            map.pendingTiles.remove(VectorTileLayer.this.keyOffset + tileKey.id);

            // trigger draw update
            map.renderer.requestRender();
        }
    }

    /**
	 * Short-lived worker that reads the tile data from the persistent cache.
	 */
	private class DataSourceFetchTask implements CancelableTask {
		/**
		 * Reads the data node's bytes from the persistent cache; on a miss it falls back to
		 * requestTile.
		 */
		private final QuadNode tileKey;
        private final QuadNode node;
		private final MapModel map;
		
		public DataSourceFetchTask(QuadNode tile, QuadNode node, MapModel map) {
			this.tileKey = tile;
            this.node = node;
			this.map = map;
			
			// IMPORTANT: lock tiles that currently being loaded
			map.pendingTiles.add(VectorTileLayer.this.keyOffset + tileKey.id);
		}
		
		@Override
		public boolean isCancelable() {
			return true;
		}
		
		@Override
		public void cancel() {
			// release lock to allow reissuing the task
            map.pendingTiles.remove(VectorTileLayer.this.keyOffset + tileKey.id);
		}
		
		@Override
		public void run() {
            byte[] encoded = map.persistentCache.get(VectorTileLayer.this.keyOffset + this.node.id);
            // On a miss the mark is cleared before requestTile, whose new LoadTileTask sets the
            // same key; the reverse order would erase the new mark.
            if (encoded != null) {
                // invoke factory
                ByteHolder holder = new ByteHolder(encoded);
                Tile descriptor = null;
                // A failure is only logged, as in LoadTileTask, so the pending mark is still cleared
                try {
                    descriptor = tileFactory.createTile(this.node, holder, this.tileKey, computeTileBounds(this.node, this.tileKey));
                } catch (Exception e) {
                    AppLog.error("DataSourceFetchTask: failed to create tile: " + e.getMessage());
                }

                if (descriptor == null) {
                    String msg = "DataSourceFetchTask: could not create tile";
                    AppLog.error(msg);
                }
                else {
                    // obtain the original data
                    byte[] rawData = holder.getData();

                    // keep the raw data in the byte cache, if enabled
                    if (isByteCaching())
                        map.byteCache.put(VectorTileLayer.this.keyOffset + this.node.id, rawData);

                    // add to the set of loaded tiles
                    synchronized (loadedTiles) {
                        // Keyed by the data node, like the byte cache; the descriptor cache below
                        // uses the displayed tile.
                        loadedTiles.put(this.node, descriptor);
                    }

                    // cache the tile descriptor
                    map.tileCache.put(VectorTileLayer.this.keyOffset + this.tileKey.id, descriptor);
                }

                // another thread can again start loading the asset
                map.pendingTiles.remove(VectorTileLayer.this.keyOffset + this.tileKey.id);

                // trigger draw update
                map.renderer.requestRender();
            }
            else {
                // another thread can again start loading the asset
                map.pendingTiles.remove(VectorTileLayer.this.keyOffset + this.tileKey.id);

                // fall back to requesting the tile
                if (VectorTileLayer.this.getMap() != null)
                    requestTile(this.tileKey, this.node);
            }
        }
	}
}
