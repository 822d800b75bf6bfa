/*
 * Contract for tile providers: projection, zoom range, fetching one tile's compressed image for a
 * box, and listener registration. Listener declares no methods.
 */
package app.tile;

import app.geometry.CompressedBitmap;
import app.geometry.IntBox;
import app.projection2.Terrain;

public interface TileSource {
	Terrain getProjection();
	int getMinZoom();
	int getMaxZoom();

	CompressedBitmap getTile(IntBox tile);
	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	interface Listener {
		
	}
}
