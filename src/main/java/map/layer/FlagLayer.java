/*
 * An ElementLayer of PathSurface features with a fade flag that this class only stores and
 * returns, off until set.
 */
package map.layer;

import app.overlay.PathSurface;
import app.projection2.Terrain;

public class FlagLayer extends ElementLayer<PathSurface> {
    private boolean fadeEnabled = false;

    public FlagLayer(Terrain proj) {
        super(proj);
    }

    public boolean isFadeEnabled() {
        return fadeEnabled;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }
}
