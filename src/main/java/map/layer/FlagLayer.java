package map.layer;

import app.overlay.PathSurface;
import app.projection2.Terrain;

public class FlagLayer extends ElementLayer<PathSurface> {
    private boolean flagged = false;

    public FlagLayer(Terrain proj) {
        super(proj);
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Only stores the flag; unlike setVisible it requests no render.
     */
    public void setFlagged(boolean isFlagged) {
        this.flagged = isFlagged;
    }
}
