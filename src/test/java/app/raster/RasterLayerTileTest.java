/*
 * Runs a raster base layer against a local tile server, with a SQLite persistent cache in a
 * temporary file. The first test fetches the four zoom-1 tiles, waits for their bytes and checks
 * the stored rows. It then stops the server and reads the same tiles back through a new map on the
 * same file. The second test checks how the persistent cache counts a key written twice, and
 * tearDown stops any server still running, clears the server property and deletes the file.
 */
package app.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.PersistentCache;
import app.geometry.IntBox;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.projection2.WebMercatorProjection;
import app.scene.QuadNode;
import app.scene.TileKey;
import app.tile.HttpTileSource;
import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class RasterLayerTileTest {
	// MapFragment's tile URL; the property points its address at the local server
	private static final String URL = "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/";
	/**
	 * nanoTime gives each run its own database file.
	 */
	private final File db = new File(System.getProperty("java.io.tmpdir"), "mapcache-" + System.nanoTime());
	private TileServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty(HttpTileSource.SERVER_PROPERTY);
		db.delete();
	}

	private static MapModel newMap(File db) {
		final MapModel model = new MapModel();
		// 1 << 20 is 1 MiB and 8 << 20 is 8 MiB.
		model.options.setCompressedCacheSize(1 << 20);
		model.options.setTextureCacheSize(8 << 20);
		model.options.setPersistentCachePath(db.getPath());
		model.options.setPersistentCacheSize(8 << 20);
		return model;
	}

	private static RasterLayer newBaseLayer(MapModel model) {
		// The source serves Web Mercator tiles for zooms 0 to 21.
		RasterLayer layer = new RasterLayer(new HttpTileSource(new WebMercatorProjection(), 0, 21, URL), 0);
		layer.setPersistentCaching(true);
		model.layers.setBaseLayer(layer);
		return layer;
	}

	private static void split(QuadNode node) {
		node.child0 = new QuadNode(null, node, 0);
		node.child1 = new QuadNode(null, node, 1);
		node.child2 = new QuadNode(null, node, 2);
		node.child3 = new QuadNode(null, node, 3);
	}

	/** The four tiles of a zoom-1 view of the whole world, each with its own children. */
	private static List<QuadNode> viewTiles() {
		// The root covers the projection's whole bounds at zoom 0, and its four children form the
		// zoom-1 view.
		QuadNode root = new QuadNode(null, new Point2D(0, 0), new WebMercatorProjection().getBounds(), 0, 0, 0);
		split(root);
		List<QuadNode> tiles = new ArrayList<QuadNode>();
		for (int q = 0; q < 4; q++) {
			tiles.add(root.childAt(q));
			// Each view tile is split as well, so each has four children of its own.
			split(root.childAt(q));
		}
		return tiles;
	}

	private static void awaitBytes(MapModel model, List<QuadNode> tiles) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s, until nothing is pending and every tile has
		// bytes. On timeout it returns without failing, which leaves the asserts that follow to
		// fail.
		for (int i = 0; i < 200; i++) {
			boolean all = model.pendingTiles.isEmpty();
			for (QuadNode t : tiles) {
				all &= model.byteCache.get(t.id) != null;
			}
			if (all) {
				return;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void fetchesViewTilesCachesThemAndServesThemFromCacheWithServerStopped() throws Exception {
		server = new TileServer(0);
		System.setProperty(HttpTileSource.SERVER_PROPERTY, server.getAddress());
		MapModel model = newMap(db);
		RasterLayer layer = newBaseLayer(model);
		List<QuadNode> tiles = viewTiles();

		// a failing request (no such tile at zoom 1) leaves the layer working
		layer.loadTile(new IntBox(5, 5, 1, 99));
		List<TileKey> drawn = new ArrayList<TileKey>();
		for (QuadNode t : tiles) {
			assertTrue(layer.populate(t, drawn));
		}
		assertEquals(4, drawn.size());
		awaitBytes(model, tiles);
		for (QuadNode t : tiles) {
			assertArrayEquals(TileServer.drawTile(1, t.x, t.y), model.byteCache.get(t.id));
			assertTrue(model.persistentCache.contains(t.id));
		}
		model.persistentCache.close();
		// Closing the cache first lets the file be opened read-only, so the rows in
		// persistent_cache can be counted directly: one per tile.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = sql.rawQuery("SELECT COUNT(*) FROM persistent_cache", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		sql.close();

		// With the server gone, the only source for these tiles is the file written above.
		server.stop();
		server = null;
		MapModel again = newMap(db);
		RasterLayer cached = newBaseLayer(again);
		for (QuadNode t : tiles) {
			cached.populate(t, new ArrayList<TileKey>());
		}
		awaitBytes(again, tiles);
		for (QuadNode t : tiles) {
			assertNotNull("tile " + t.id + " from the persistent cache", again.byteCache.get(t.id));
			assertArrayEquals(TileServer.drawTile(1, t.x, t.y), again.byteCache.get(t.id));
		}
		again.persistentCache.close();
	}

	@Test
	public void aTileStoredAgainCountsOnceAgainstThePersistentLimit() {
		PersistentCache cache = new PersistentCache();
		cache.setPath(db.getPath());
		cache.setMaxSize(25);
		// Two 10-byte writes to key 1 and one to key 2 total 20 of the 25-byte limit when the
		// rewrite counts once; counted twice they would reach 30, over the limit.
		cache.put(1, new byte[10]);
		cache.put(1, new byte[10]);
		cache.put(2, new byte[10]);
		assertTrue(cache.contains(1));
		assertNotNull(cache.get(1));
		cache.close();
	}
}
