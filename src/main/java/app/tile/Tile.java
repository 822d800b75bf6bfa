package app.tile;

import java.util.List;

import map.layer.ElementLayer;
import map.layer.PlaceholderLayer;

/**
 * A decoded vector tile: its feature layers (index 0 the flag layer, index 1 the scene) and its
 * billboard mesh features.
 */
public interface Tile {
	List<ElementLayer<?>> getLayers();

	/**
	 * Billboard mesh features, kept apart from the layers.
	 */
	List<PlaceholderLayer> getFeatures();
}
