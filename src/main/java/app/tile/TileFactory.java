package app.tile;

import app.geometry.Bounds;
import app.geometry.ByteHolder;
import app.scene.QuadNode;

/**
 * Decodes the data of a data node into the tile of a (possibly deeper) quadtree node, clipped to
 * the tile's bounds inside the data node. Returns null when the data can't be decoded.
 */
public interface TileFactory {
	/**
	 * tile may be dataNode itself or lie below it. The bounds select the part of data to keep.
	 */
	Tile createTile(QuadNode dataNode, ByteHolder data, QuadNode tile, Bounds tileBoundsInsideDataNode);
}
