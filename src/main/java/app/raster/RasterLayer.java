package app.raster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.ByteArrayCache;
import app.cache.PendingBitmapCache;
import app.executor.ImageTask;
import app.geometry.Color4;
import app.geometry.CompressedBitmap;
import app.geometry.IntBox;
import app.geometry.MapModel;
import app.layer.VectorLayer;
import app.log.AppLog;
import app.scene.MeshBuffers;
import app.scene.QuadNode;
import app.scene.TileKey;
import app.tile.TileSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Raster layer fed by a TileSource. populate picks the best cached bitmap for a node and starts
 * loading the exact tile when its decoded bytes are not at hand.
 */
public class RasterLayer extends VectorLayer {

    protected DataListener listener = null;
    protected Color4 color = new Color4(0xFFFFFFFF);
    protected boolean enabled2 = true;

    protected final TileSource dataSource;
    private volatile List<MeshBuffers> tileList;
    private volatile AtomicLong generation = new AtomicLong();

    /**
     * Projection and zoom range come from the source, so dataSource must be non-null here even
     * though later code checks it for null.
     */
    public RasterLayer(TileSource dataSource, int layerIndex) {
        super(dataSource.getProjection(), dataSource.getMinZoom(), dataSource.getMaxZoom(), layerIndex);

        this.dataSource = dataSource;
    }

    public boolean isEnabled2() {
        return this.enabled2;
    }

    protected void attachListener() {
        listener = new DataListener();
        dataSource.addListener(listener);
    }

    protected void detachListener() {
        dataSource.removeListener(listener);
        listener = null;
    }

    /**
     * Synchronized so attach and detach cannot interleave. A listener is attached only when a map
     * is set and none is attached, and removed only when the map is cleared, so repeated calls
     * with the same state do nothing.
     */
    @Override
    public synchronized void setMap(MapModel map) {
        super.setMap(map);

        if (dataSource != null) {
            if (map != null && listener == null) {
                attachListener();
            } else if (map == null && listener != null) {
                detachListener();
            }
        }
    }

    @Override
    public boolean isReady() {
        MapModel map = getMap();
        return map != null && map.options.isPreloading();
    }

    @Override
    public boolean populate(QuadNode node, List<TileKey> list) {
        MapModel map = getMap();

        if (map == null) {
            return false;
        }

        PendingBitmapCache bitmapCache = map.bitmapCache;
        ByteArrayCache byteCache = map.byteCache;

        TileKey key = null;
        // Compute key.
        long cacheKey = this.keyOffset + node.id;

        // Is the current node available as a bitmap?
        if (bitmapCache.get(cacheKey) != 0) {
            // Add to the list and finish.
            list.add(new TileKey(cacheKey, node));

            // An exact bitmap hit returns before any loading is started.
            return true;
        }

        // Try to use a bitmap from ascending nodes.
        key = findLoadedAncestor(bitmapCache, node);

        // Null means no ancestor up to the root has a bitmap.
        if (key == null) {
            // Any descendants bitmaps?
            boolean hasDescendants = addChildTiles(bitmapCache, node, list);

            // At least should include the requested tile.
            if (!hasDescendants) {
                // Nothing is cached at any level, so the requested tile itself goes in the list
                // and list is never left empty.
                key = new TileKey(cacheKey, node);
                list.add(key);
            }
        } else {
            // Bitmap from a different node.
            list.add(key);
        }

        // Check cache.
        byte[] data = null;

        // Read from the byte cache if enabled.
        if (isByteCaching()) {
            data = byteCache.get(cacheKey);
        }

        // No bytes for this key; a load starts only if no request for it is already pending.
        if (data == null) {
            // Any requests in progress?
            if (!map.pendingTiles.contains(cacheKey)) {
                // The persistent store is read only with persistent caching on, the same condition
                // DataFetchTask uses before writing to it.
                if (isPersistentCaching() && map.persistentCache.contains(cacheKey)) {
                    // Load from the persistent cache.
                    map.executor.execute(new CacheLoadTask(node, map), Integer.MAX_VALUE);
                } else {
                    // Otherwise use the data source.
                    loadTile(node);
                }
            }
        } else {
            // Decode.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turns off density scaling so the decoded bitmap keeps the tile's own pixel size.
            opts.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            if (bitmap == null) {
                // Empty bitmap.
                AppLog.error("RasterCullTask: Failed to decode a compressed image.");

                // Bytes that cannot be decoded are dropped so a later populate reaches the loading
                // path instead of failing on them again.
                byteCache.remove(cacheKey);
            } else {
                // Queue the decoded bitmap.
                bitmapCache.queue(cacheKey, bitmap);
            }
        }

        // True even when only an ancestor, children or a placeholder was added.
        return true;
    }

    /**
     * Adds each of the four children whose bitmap is cached. Because level records the size on
     * entry, the result is true only if at least one child was added, even when list was not
     * empty.
     */
    private boolean addChildTiles(PendingBitmapCache cache, QuadNode node, List<TileKey> list) {
        int level = list.size();
        long cacheKey;

        // Compute key.
        cacheKey = this.keyOffset + node.child0.id;

        // Check the cache, add the key if the tile exists.
        if (cache.peek(cacheKey) != 0) {
            list.add(new TileKey(cacheKey, node.child0));
        }

        // Compute key.
        cacheKey = this.keyOffset + node.child1.id;

        // Check the cache, add the key if the tile exists.
        if (cache.peek(cacheKey) != 0) {
            list.add(new TileKey(cacheKey, node.child1));
        }

        // Compute key.
        cacheKey = this.keyOffset + node.child2.id;

        // Check the cache, add the key if the tile exists.
        if (cache.peek(cacheKey) != 0) {
            list.add(new TileKey(cacheKey, node.child2));
        }

        // Compute key.
        cacheKey = this.keyOffset + node.child3.id;

        // Check the cache, add the key if the tile exists.
        if (cache.peek(cacheKey) != 0) {
            list.add(new TileKey(cacheKey, node.child3));
        }

        return list.size() > level;
    }

    /**
     * Walks up from node; node itself is never checked because populate already did. Each step up
     * halves scale, so an ancestor two levels up gives scale 0.25. Returns null if node is the
     * root or no ancestor is cached.
     */
    private TileKey findLoadedAncestor(PendingBitmapCache cache, QuadNode node) {
        TileKey key = null;

        long cacheKey;

        float scaleX = 0.0f;
        float scaleY = 0.0f;

        float scale = 1.0f;
        QuadNode currentNode = node;

        while (currentNode.parent != null) {
            scaleX = (QuadNode.childX(0, currentNode.quadrant) + scaleX) * 0.5f;
            scaleY = (QuadNode.childY(0, currentNode.quadrant) + scaleY) * 0.5f;

            scale *= 0.5f;

            currentNode = currentNode.parent;

            // Compute key.
            cacheKey = this.keyOffset + currentNode.id;

            // Check the cache, stop at the first tile that exists.
            if (cache.peek(cacheKey) != 0) {
                // Pairs the ancestor's cache key with the requested node and its offset and scale
                // inside that ancestor.
                key = new TileKey(cacheKey, node, scaleX, scaleY, scale);

                break;
            }
        }

        return key;
    }

    @Override
    public void applyUpdates(List<MeshBuffers> list) {
        // The list is stored before the count is bumped, so a reader that sees the new count gets
        // this list or a newer one from getTiles.
        this.tileList = list;
        this.generation.incrementAndGet();

        MapModel map = getMap();

        if (map != null) {
            map.renderer.requestRender();
        }
    }

    /**
     * When no map is attached the runnable is dropped without running.
     */
    protected void postToRenderThread(Runnable r) {
        MapModel map = getMap();

        if (map != null) {
            map.executor.execute(r, revision);
        }
    }

    /**
     * Throws without a data source. Zoom outside the inclusive range minZoom to maxZoom, or no
     * map, is ignored silently.
     */
    public void loadTile(IntBox tile) {
        if (dataSource == null) {
            throw new IllegalArgumentException("RasterLayer: data source not set!");
        }

        if (tile.level < minZoom || tile.level > maxZoom) {
            return;
        }

        MapModel map = getMap();

        if (map == null) {
            return;
        }

        // Submit the request for execution.
        postToRenderThread(new DataFetchTask(tile, map));
    }

    private class DataListener implements TileSource.Listener {

    }

    /**
     * Fetches a tile from the source, stores its PNG bytes in the persistent store if persisting and
     * in the byte cache when enabled, then queues the bitmap.
     */
    private class DataFetchTask extends ImageTask {

        public DataFetchTask(IntBox subset, MapModel map) {
            super(subset, map, keyOffset);
        }

        @Override
        public void run() {
            super.run();

            try {
                CompressedBitmap bitmap = dataSource.getTile(tile);

                if (bitmap == null) {
                    AppLog.error("DataSourceFetchTask: no tile data");
                } else {
                    byte[] data = bitmap.getPngBytes();

                    if (RasterLayer.this.persistentCaching) {
                        map.persistentCache.put(key, data);
                    }

                    // Was enabled, can store to cache.
                    if (RasterLayer.this.byteCaching) {
                        map.byteCache.put(key, data);
                    }

                    map.bitmapCache.queue(key, bitmap.getBitmap());
                }
            } catch (Exception e) {
                // Not fatal.
                AppLog.error("DataSourceFetchTask: failed to fetch tile: " + e.getMessage());
            }

            // Reached on success, empty result and exception alike, since the catch does not
            // rethrow.
            release();
        }

    }

    /**
     * On a hit, decodes the stored bytes. On a miss, marks the key missing and falls back to the
     * data source.
     */
    private class CacheLoadTask extends ImageTask {

        public CacheLoadTask(IntBox subset, MapModel map) {
            super(subset, map, keyOffset);
        }

        @Override
        public void run() {
            super.run();

            byte[] data = map.persistentCache.get(key);

            if (data != null) {
                // Data was in the cache.
                decodeAndStore(data);

                release();
            } else {
                // Tile was missing from the persistent cache.
                map.pendingTiles.remove(key);

                // The fallback fetch is started only while the layer is still attached to a map.
                if (RasterLayer.this.getMap() != null) {
                    RasterLayer.this.loadTile(tile);
                }
            }
        }

    }

    public Color4 getColor() {
        return this.color;
    }

    /**
     * Null until applyUpdates is first called.
     */
    public List<MeshBuffers> getTiles() {
        return this.tileList;
    }

    /**
     * Grows by one per applyUpdates; callers compare it with an earlier value to detect a new
     * list.
     */
    public long getUpdateCount() {
        return this.generation.get();
    }
}
