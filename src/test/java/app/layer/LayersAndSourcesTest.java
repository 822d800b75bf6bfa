/*
 * Runs under Robolectric. The first test follows LayerManager as a layer is added, a base layer
 * set, another added, one removed and the base replaced, checking the layer order, each layer's
 * map link, and the projection and style passed on. The second test fills a SpatialSource with
 * point features and queries it by view bounds, including after a feature moves.
 */
package app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.geometry.Camera2;
import app.geometry.Geometry;
import app.geometry.MapModel;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.geometry.ViewState;
import app.overlay.MapFeature;
import app.projection.Projection;
import app.projection2.WebMercatorProjection;
import app.raster.RasterLayer;
import app.source.SpatialSource;
import app.tile.HttpTileSource;

@RunWith(RobolectricTestRunner.class)
public class LayersAndSourcesTest {

	/**
	 * Every layer made from one projection object shares that object, so the manager's projection
	 * can be compared to it by identity.
	 */
	private static RasterLayer raster(WebMercatorProjection terrain) {
		return new RasterLayer(new HttpTileSource(terrain, 0, 21, "http://127.0.0.1/{zoom}/{y}/{x}"), 0);
	}

	@Test
	public void layerManagerAddsOrdersRemovesAndHandsOnTheProjection() {
		MapModel model = new MapModel();
		final Projection mode = model.renderer.getMapState();
		LayerManager layers = model.layers;
		assertSame(LayerManager.DEFAULT_PROJECTION, layers.getProjection());

		WebMercatorProjection terrain = new WebMercatorProjection();
		RasterLayer base = raster(terrain), first = raster(terrain), second = raster(terrain);
		layers.addLayer(first);
		layers.setBaseLayer(base);
		layers.addLayer(second);
		// The base layer heads the list whatever order it was set in: base was set after first yet
		// precedes it.
		assertEquals(Arrays.asList(base, first, second), layers.getLayers());
		assertEquals(Arrays.asList(base, first, second), layers.getVectorLayers());
		assertSame(terrain, layers.getProjection());
		assertSame(model, second.getMap());
		assertSame(mode.getProjection(), second.getStyle());

		layers.removeLayer(first);
		assertEquals(Arrays.asList(base, second), layers.getLayers());
		assertNull(first.getMap());

		RasterLayer other = raster(new WebMercatorProjection());
		layers.setBaseLayer(other);
		assertNull("a replaced base layer is detached", base.getMap());
		assertEquals(Arrays.asList(other, second), layers.getLayers());
	}

	/**
	 * A minimal point feature. Its geometry field can be reassigned to move it after it has been
	 * indexed.
	 */
	private static class Spot extends MapFeature {
		Geometry at;

		Spot(double x, double y) {
			super(null, null, null);
			at = new Geometry(x, y);
		}

		public Point3D pointAt(Point3D p) { return p; }
		public void update() {}
		public Geometry getGeometry() { return at; }
	}

	private static ViewState view(double minX, double maxX, double minY, double maxY) {
		Camera2 camera = new Camera2(new Point3D(0, 0, 1), new Point3D(), new Vector3D(0, 1, 0), new double[16], new float[16], 0, 0, 5, 1, 10);
		return new ViewState(new Geometry(minX, maxX, minY, maxY), camera, null);
	}

	@Test
	public void spatialSourceAnswersABoundsQueryWithTheFeaturesInside() {
		SpatialSource<Spot> source = new SpatialSource<Spot>(new WebMercatorProjection());
		// edge lies on the boundary of the 0 to 20 box, at x = 20 and y = 0, so the bounds are
		// inclusive when it comes back beside in.
		Spot in = new Spot(10, 10), edge = new Spot(20, 0), out = new Spot(50, 50);
		source.add(Arrays.asList(in, edge, out));
		assertEquals(5, view(0, 20, 0, 20).zoomLevel);
		assertEquals(2, source.query(view(0, 20, 0, 20)).size());
		assertTrue(source.query(view(0, 20, 0, 20)).containsAll(Arrays.asList(in, edge)));
		// Only out, at (50, 50), falls inside the 40 to 60 box.
		assertEquals(Collections.singletonList(out), source.query(view(40, 60, 40, 60)));

		// a feature that moved since it was indexed still leaves the index on removal
		out.at = new Geometry(-5000, -5000);
		source.remove(Collections.singletonList(out));
		// Bounds of ±1e9 cover both the old and new positions of out, so a count of 2 shows it
		// left the index wherever it had been filed.
		assertTrue(source.query(view(-1e9, 1e9, -1e9, 1e9)).containsAll(Arrays.asList(in, edge)));
		assertEquals(2, source.query(view(-1e9, 1e9, -1e9, 1e9)).size());
	}
}
