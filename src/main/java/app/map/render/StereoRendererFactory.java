package app.map.render;

import app.geometry.MapModel;
import app.projection.GlobeProjection;
import app.projection.Projection;
import app.projection.TransverseMercatorProjection;
import app.projection2.Terrain;
import app.projection2.WebMercatorProjection;

/**
 * Factory for creating OpenGL ES map renderers and related components.
 */
public class StereoRendererFactory {
    private final MapModel map;

    private MapController renderer;

    /**
     * When the selected renderer is unavailable, falls back to rendererId 0. That path always
     * succeeds, so renderer is non-null once construction finishes.
     */
    public StereoRendererFactory(MapModel map) {
        this.map = map;

        // Try the selected renderer.
        boolean status = selectRenderer(map.options.getProjectionType(), map.options.getRenderModeId());

        // Use base renderer if stereo failed.
        if (!status) {
            selectRenderer(map.options.getProjectionType(), 0);
        }
    }

    /**
     * WebMercatorProjection is used when the map has no terrain.
     */
    public Projection createRenderMode(int modeId) {
        // Get projection.
        Terrain terrain = map.layers.getProjection();

        // No terrain projection set?
        if (terrain == null) {
            // Use default.
            terrain = new WebMercatorProjection();
        }

        // Delegate.
        return createRenderModeFor(modeId, terrain);
    }

    /**
     * Only modeId 1 gives a globe, and the globe ignores terrain. Any other value, including
     * unknown ones, gives TransverseMercatorProjection.
     */
    public Projection createRenderModeFor(int modeId, Terrain terrain) {
        // Check. (Globe or Transverse Mercator?)
        if (modeId == 1) {
            return new GlobeProjection();
        }

        return new TransverseMercatorProjection(terrain, map.options);
    }

    public MapController getRenderer() {
        return renderer;
    }

    public projection.Projection getRenderPolicy() {
        return renderer.getMapState().getProjection();
    }

    /**
     * Returns false only when rendererId 1 is asked for and neither stereo API is present;
     * renderer is then left unchanged and the new projection is discarded. Any other rendererId
     * builds the base renderer.
     */
    public boolean selectRenderer(int modeId, int rendererId) {
        Projection mode = createRenderMode(modeId);

        // Create the new view renderer.
        MapRenderer3D candidate;

        // Check renderer requested. (Stereo or Base?)
        if (rendererId == 1) {
            // Check stereo.
            if (!(StereoMapRenderer.isHtc3DAvailable() || StereoMapRenderer.isLgReal3DAvailable())) {
                return false;
            }

            // Create the renderer.
            candidate = new StereoMapRenderer(map, mode);
        } else {
            candidate = new MapRenderer3D(map, mode);
        }

        // Apply the changes to this instance.
        renderer = candidate;
        map.renderer = candidate;

        return true;
    }
}
