package app.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.geometry.MapModel;
import app.projection2.WebMercatorProjection;
import app.raster.RasterLayer;
import app.scene.MeshBuffers;
import app.tile.HttpTileSource;
import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class MapRendererTest {
	private TileServer server;
	private MapModel model;

	@After
	public void tearDown() {
		if (model != null) {
			model.renderer.stop();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty(HttpTileSource.SERVER_PROPERTY);
	}

	private RasterLayer rasterMap() throws Exception {
		server = new TileServer(0);
		System.setProperty(HttpTileSource.SERVER_PROPERTY, server.getAddress());
		model = new MapModel();
		model.options.setCompressedCacheSize(1 << 20);
		model.options.setTextureCacheSize(8 << 20);
		RasterLayer layer = new RasterLayer(new HttpTileSource(new WebMercatorProjection(), 0, 21, "http://127.0.0.1/{zoom}/{y}/{x}/"), 0);
		model.layers.setBaseLayer(layer);
		return layer;
	}

	/** Frames as GLSurfaceView draws them, until each tile the layer lists is drawn with its texture. */
	private static boolean drawUntilTextured(MapController renderer, RecordingGL rec, RasterLayer layer, MapModel model) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			rec.drawnTextures.clear();
			renderer.onDrawFrame(rec.gl);
			if (layer.getTiles() != null && !layer.getTiles().isEmpty()) {
				boolean all = true;
				for (MeshBuffers tile : layer.getTiles()) {
					int texture = model.bitmapCache.peek(tile.key.id);
					all &= texture != 0 && rec.drawnTextures.contains(texture);
				}
				if (all) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void aFrameOverARasterLayerDrawsTheTilesUnderTheCamera() throws Exception {
		RasterLayer layer = rasterMap();
		MapController renderer = model.renderer;
		RecordingGL rec = RecordingGL.create();
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, 512, 512);
		renderer.setZoomLevel(2);
		renderer.requestUpdate();
		assertTrue(drawUntilTextured(renderer, rec, layer, model));
		for (MeshBuffers tile : layer.getTiles()) {
			assertEquals(2, tile.key.node.level);
		}
	}
}
