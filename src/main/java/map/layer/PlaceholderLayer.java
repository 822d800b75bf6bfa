/*
 * A DataLayer of SimpleOverlay items built with a null projection and no source.
 */
package map.layer;

import app.overlay.SimpleOverlay;
import app.projection2.Terrain;

public class PlaceholderLayer extends DataLayer<SimpleOverlay> {
	protected PlaceholderLayer() {
		super((Terrain) null);
	}
}
