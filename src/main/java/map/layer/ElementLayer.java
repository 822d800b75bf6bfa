package map.layer;

import app.geometry.MapModel;
import app.overlay.AbstractOverlay;
import app.projection2.Terrain;
import app.source.Source;

/**
 * A {@link DataLayer} that also offers control over the visibility of the features it exposes.
 * @see DataLayer
 *
 */
public class ElementLayer<T extends AbstractOverlay> extends DataLayer<T> {
    /**
     * Starts visible; setVisible changes it and asks the attached map for a render.
     */
    private boolean visible2 = true;

    protected ElementLayer(Terrain proj) {
        super(proj);
    }

    protected ElementLayer(Source<T> source) {
        super(source);
    }

    /**
     * Without an attached map only the flag changes and no render is requested.
     */
    public void setVisible(final boolean visible) {
        this.visible2 = visible;
        MapModel mapModel = getMap();

        // schedule a redraw
        if (mapModel != null)
            mapModel.renderer.requestRender();
    }

    public boolean isVisible2() {
        return visible2;
    }
}
