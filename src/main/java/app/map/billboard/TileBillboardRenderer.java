package app.map.billboard;

import app.cache.RegionTextureCache;
import app.cache.TextureCache;
import map.layer.ElementLayer;
import map.layer.VectorTileLayer;
import map.layer.Scene;
import map.layer.PlaceholderLayer;
import map.layer.FlagLayer;
import app.geometry.Camera2;
import app.geometry.Point3D;
import app.graphics.FloatVertexBuffer;
import app.log.AppLog;
import projection.Projection;
import app.scene.MeshBuffers;
import app.tile.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws billboards per visible tile, clipped to each tile by the stencil buffer. Two maps swap
 * roles on every update() so tile entries can be reused across frames.
 */
public class TileBillboardRenderer implements Renderer {
    private static class TileEntry {
        final List<MeshLayer> billboards;
        final List<BaseLayer> childRenderers;

        TileEntry(Tile tile, List<MeshLayer> billboards, List<BaseLayer> childRenderers) {
            this.billboards = billboards;
            this.childRenderers = childRenderers;
        }
    }

    /**
     * Shared empty list used when the source reports no visible tiles.
     */
    private static final List<MeshBuffers> noTiles = new ArrayList<>();

    private final VectorTileLayer source;
    private final RegionTextureCache regionTextureCache;
    private final TextureCache textureCache;
    private final Projection viewport;

    /**
     * Set by update(). draw() iterates it, so update() must run first.
     */
    private List<MeshBuffers> visibleTiles = null;
    private List<TileEntry> tileEntries = new ArrayList<>();
    private Map<MeshBuffers, TileEntry> currentEntries = new HashMap<>();
    private Map<MeshBuffers, TileEntry> previousEntries = new HashMap<>();
    private List<ElementLayer<?>> billboardSource = new ArrayList<>();
    private List<BaseLayer> layerRenderers = new ArrayList<>();
    private FloatVertexBuffer vertexBuffer = new FloatVertexBuffer();

    public TileBillboardRenderer(VectorTileLayer vectorTile, Projection viewport, RegionTextureCache regionTextureCache, TextureCache textureCache) {
        super();
        this.source = vectorTile;
        this.viewport = viewport;
        this.regionTextureCache = regionTextureCache;
        this.textureCache = textureCache;
    }

    /**
     * Positions are x,y,z triples. Subtracting the camera origin before narrowing to float keeps
     * precision at large coordinates.
     */
    private void drawTileMask(GL10 gl, MeshBuffers tile, Camera2 camera) {
        // Draw tile mask into stencil buffer
        vertexBuffer.clear();
        double[] positions = tile.positions;
        Point3D origin = camera.position;
        for (int j = 0; j < positions.length; j += 3) {
            float x = (float)(positions[j + 0] - origin.x);
            float y = (float)(positions[j + 1] - origin.y);
            float z = (float)(positions[j + 2] - origin.z);
            vertexBuffer.put3Floats(x, y, z);
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.getFloatBuffer(0, vertexBuffer.size()));
        gl.glDrawElements(GL10.GL_TRIANGLES, tile.indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, tile.indexBuffer);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Ready only when every layer renderer and every tile child reports ready.
     */
    @Override
    public boolean isReady() {
        for (BaseLayer renderer : layerRenderers) {
            if (!renderer.isReady()) {
                return false;
            }
        }
        for (Map.Entry<MeshBuffers, TileEntry> t : currentEntries.entrySet()) {
            TileEntry entry = t.getValue();
            for (MeshLayer renderer : entry.billboards) {
                if (!renderer.isReady()) {
                    return false;
                }
            }
            for (BaseLayer renderer : entry.childRenderers) {
                if (!renderer.isReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void draw(GL10 gl, Camera2 camera, Pass pass) {
        if (pass == Pass.BASE) {
            gl.glEnable(GL10.GL_STENCIL_TEST);
        }

        // Rebuilt on each draw so that only tiles actually drawn in this pass get their child
        // renderers drawn.
        tileEntries.clear();

        for (MeshBuffers tile : visibleTiles) {
            final TileEntry tileEntry = currentEntries.get(tile);
            if (tileEntry == null) {
                continue;
            }

            // Check if billboard tile is valid
            if (!tile.key.node.bounds.isVisibleFrom(camera.frustum, camera.position)) {
                continue;
            }

            tileEntries.add(tileEntry);

            // Draw all tile children with mask
            int stencilRef = 0;
            // Stencil is 0xff outside the tile and 0 inside. A child with ref k passes only where
            // the stored value is below k and then writes k. Later children (k+1) can therefore
            // still draw over earlier ones inside the tile, but nothing passes outside it.
            if (pass == Pass.BASE) {
                // Clear the stencil buffer to 0xff, disable drawing to color buffer
                // Write the tile mask into the stencil buffer with value 0
                gl.glClearStencil(0xff);
                gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
                gl.glColorMask(false, false, false, false);
                gl.glStencilFunc(GL10.GL_ALWAYS, 0, 0);
                gl.glStencilOp(GL10.GL_REPLACE, GL10.GL_REPLACE, GL10.GL_REPLACE);

                drawTileMask(gl, tile, camera);

                // Reenable writes to color buffer
                gl.glColorMask(true, true, true, true);
            }

            // Draw all children within it; each child only draws where the stencil value is below its reference
            for (MeshLayer overlay : tileEntry.billboards) {
                stencilRef++;
                // Stenciling is enabled only in BASE. In other passes these settings have no
                // effect and children draw unclipped.
                gl.glStencilFunc(GL10.GL_GREATER, stencilRef, 0xff);
                gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
                overlay.draw(gl, camera, pass);
            }
        }

        // Disabled before the child and layer renderers, so those are not clipped to the last tile
        // mask.
        if (pass == Pass.BASE) {
            gl.glDisable(GL10.GL_STENCIL_TEST);
        }

        // Draw child renderers of drawn tiles
        for (TileEntry tile : tileEntries) {
            for (BaseLayer renderer : tile.childRenderers) {
                renderer.draw(gl, camera, pass);
            }
        }

        // Draw vector billboard overlays
        for (BaseLayer renderer : layerRenderers) {
            renderer.draw(gl, camera, pass);
        }
    }

    @Override
    public void dispose(GL10 gl) {
        // Release billboard tiles
        for (Map.Entry<MeshBuffers, TileEntry> tile : currentEntries.entrySet()) {
            TileEntry entry = tile.getValue();
            for (MeshLayer overlay : entry.billboards) {
                overlay.dispose(gl);
            }
            for (BaseLayer renderer : entry.childRenderers) {
                renderer.dispose(gl);
            }
        }
        currentEntries.clear();
        // Release all layer renderers; the next update() builds them again, even for the same list
        for (BaseLayer renderer : layerRenderers) {
            renderer.dispose(gl);
        }
        layerRenderers.clear();
        billboardSource = null;
    }

    @Override
    public void update(GL10 gl) {
        // Swap billboard item maps
        Map<MeshBuffers, TileEntry> newBillboards = previousEntries;
        previousEntries = currentEntries;
        currentEntries = newBillboards;

        // Refresh billboard layer renderers if layers changed
        List<ElementLayer<?>> billboardLayers = source.getLayers();
        // Reference comparison: renderers are rebuilt only when the source returns a different
        // list object.
        if (billboardLayers != billboardSource) {
            // Discard old renderers
            for (BaseLayer renderer : layerRenderers) {
                renderer.dispose(gl);
            }
            layerRenderers.clear();
            // Create new renderers
            for (ElementLayer<?> billboardLayer : billboardLayers) {
                BaseLayer renderer = null;
                if (billboardLayer instanceof Scene) {
                    // Scene is tested before VectorLayer. Layers of neither type get no renderer
                    // and are only logged.
                    renderer = new SpriteLayer((Scene)billboardLayer, viewport, textureCache);
                } else if (billboardLayer instanceof FlagLayer) {
                    renderer = new BillboardRenderer((FlagLayer)billboardLayer, viewport);
                }
                if (renderer != null) {
                    layerRenderers.add(renderer);
                } else {
                    AppLog.warn("VectorTileLayerRenderer: unknown billboard layer type");
                }
            }
            billboardSource = billboardLayers;
        }
        for (BaseLayer renderer : layerRenderers) {
            renderer.update(gl);
        }

        // Get visible tiles
        visibleTiles = source.getTileRefs();
        if (visibleTiles == null) {
            visibleTiles = noTiles;
        }
        for (MeshBuffers tile : visibleTiles) {
            // Get tile data
            Tile t = source.getTile(tile.key.node);
            // Tiles without data get no entry, so their old entry, if any, is released below.
            if (t == null) {
                continue;
            }

            // Reuse existing entry
            TileEntry entry = previousEntries.get(tile);
            if (entry == null) {
                // Create billboard tiles
                List<MeshLayer> billboards = new ArrayList<>();
                for (PlaceholderLayer child : t.getFeatures()) {
                    MeshLayer overlay = new MeshLayer(child, viewport, regionTextureCache, false);
                    billboards.add(overlay);
                }

                // Create child renderers
                List<BaseLayer> childRenderers = new ArrayList<>();

                // Create entry even if no billboards
                entry = new TileEntry(t, billboards, childRenderers);
            }

            // Insert it in the map
            newBillboards.put(tile, entry);
        }

        // Release billboards that are not visible anymore
        for (Map.Entry<MeshBuffers, TileEntry> tile : previousEntries.entrySet()) {
            MeshBuffers key = tile.getKey();
            TileEntry entry = tile.getValue();
            if (!newBillboards.containsKey(key)) {
                // Release old tile
                for (MeshLayer overlay : entry.billboards) {
                    overlay.dispose(gl);
                }
                for (BaseLayer renderer : entry.childRenderers) {
                    renderer.dispose(gl);
                }
            }
        }

        // Update billboards of the current map
        for (Map.Entry<MeshBuffers, TileEntry> tile : currentEntries.entrySet()) {
            TileEntry entry = tile.getValue();
            for (MeshLayer overlay : entry.billboards) {
                overlay.update(gl);
            }
            for (BaseLayer renderer : entry.childRenderers) {
                renderer.update(gl);
            }
        }

        // Clear the old map
        previousEntries.clear();
    }
}
