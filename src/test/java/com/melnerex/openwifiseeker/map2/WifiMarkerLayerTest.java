/*
 * Checks that the building layer fetches each new view's buildings once from a local Overpass
 * server and turns them into extruded polygons. Each query of an unloaded area returns empty at
 * first, and a background load follows that ends in one onReset call on the listener. The test
 * uses a semaphore to wait for each load, then queries again and places the polygons to read back
 * their ids and roof heights. Once the server is stopped, a new area stays empty with one logged
 * error, and areas already loaded still return the same polygons.
 */
package com.melnerex.openwifiseeker.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.geom.patch.ExtrudedPolygon;
import app.geom.patch.ZeroPatch;
import app.geometry.Camera2;
import app.geometry.Geometry;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.geometry.ViewState;
import app.marker.MarkerOptions;
import app.marker.TextStyle;
import app.marker.ZoomLevels;
import app.overlay.MapFeature;
import app.overlay.MapFixture;
import app.overlay.Polygon3D;
import app.projection2.WebMercatorProjection;
import app.source.Source;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import overpass.OverpassServer;

@RunWith(RobolectricTestRunner.class)
public class WifiMarkerLayerTest {
	/**
	 * One shared projection, handed to the layer and used for all views in the test.
	 */
	private final WebMercatorProjection mercator = new WebMercatorProjection();
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own server; the
	 * constructor declares Exception because creating the server may throw.
	 */
	private final OverpassServer server;

	public WifiMarkerLayerTest() throws Exception {
		server = new OverpassServer();
	}

	@After
	public void tearDown() {
		// Also clears the property so a later test never reaches a server that no longer runs.
		server.stop();
		System.clearProperty("openwifiseeker.overpass");
	}

	/**
	 * Returns a closed ring of five (lat, lon) corners, 0.0002 degrees on a side, whose last
	 * corner repeats the first; from (48.8580, 2.2940) the far corner is (48.8582, 2.2942).
	 */
	private static double[][] square(double lat, double lon) {
		double d = 0.0002;
		return new double[][] { { lat, lon }, { lat, lon + d }, { lat + d, lon + d }, { lat + d, lon }, { lat, lon } };
	}

	/**
	 * Reads the arguments as key, value pairs; a repeated key keeps its last value, and an odd
	 * count throws on kv[i + 1].
	 */
	private static Map<String, String> tags(String... kv) {
		Map<String, String> tags = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			tags.put(kv[i], kv[i + 1]);
		}
		return tags;
	}

	/** A view over the 0.001 degree square from (lat, lon), in degrees as the engine gives it. */
	private ViewState view(double lat, double lon) {
		// Point2D takes (x, y) as (lon, lat); the bounds reach 0.0004 below and 0.0006 above the
		// corner, so the 0.0002 square from the same corner lies well inside.
		Point2D sw = new Point2D(lon - 0.0004, lat - 0.0004), ne = new Point2D(lon + 0.0006, lat + 0.0006);
		// Every view shares this one camera, so two views differ only in their bounds.
		Camera2 camera = new Camera2(new Point3D(0, 0, 1), new Point3D(), new Vector3D(0, 1, 0), new double[16], new float[16], 0, 0, 19, 1, 10);
		return new ViewState(new Geometry(sw.x, ne.x, sw.y, ne.y), camera, null);
	}

	/** The building id and the roof's height in metres, once placed on a flat map. */
	private static String placed(Polygon3D polygon) {
		// Adding the polygon to the layer fills its state; only then do the positions hold the
		// placed vertices.
		MapFixture.layer().addItem(polygon);
		// Index 2 is the third coordinate, the height, of the first vertex, and Math.round turns
		// it into whole metres for the label.
		float roof = polygon.getState().positions[2]; // the roof's vertices come first
		return ((Building) polygon.userData).getId() + " at " + Math.round(roof) + " m";
	}

	/**
	 * Keeps the order in which the collection yields the polygons, so a single-element list can be
	 * compared directly.
	 */
	private static List<String> placed(java.util.Collection<Polygon3D> polygons) {
		List<String> result = new ArrayList<String>();
		for (Polygon3D p : polygons) {
			// Each loaded building must be an extruded polygon; any other shape fails the test
			// here.
			assertTrue(p instanceof ExtrudedPolygon);
			result.add(placed(p));
		}
		return result;
	}

	@Test
	public void loadsTheBuildingsOfEachNewViewOnceAndKeepsThemWhenTheServerFails() throws Exception {
		// Building 1 gives its height directly, so its roof is expected at 24 m.
		server.addBuilding("1", square(48.8580, 2.2940), tags("building", "yes", "height", "24", "name", "Hall"));
		// Building 2 only gives 4 levels; the test expects a roof at 12 m from these.
		server.addBuilding("2", square(48.8620, 2.3000), tags("building", "yes", "building:levels", "4"));
		// Points the layer's requests at the local server; it is set before anything is built and
		// cleared in tearDown.
		System.setProperty("openwifiseeker.overpass", server.getAddress());
		MyMapViewOSM3D mapView = new MyMapViewOSM3D(RuntimeEnvironment.getApplication(), null);
		mapView.setComponents(new MapModel());
		WifiMarkerLayer layer = new WifiMarkerLayer(mapView, mercator, 90.0f / 10, new ZeroPatch(), 0xFFFFFFFF, 0xFF888888,
				new ZoomLevels<MarkerOptions>(null), TextStyle.builder().build());
		// Starts with no permits; each onReset adds one, so tryAcquire waits for exactly one
		// finished load.
		final Semaphore loads = new Semaphore(0);
		layer.addListener(new Source.Listener() {
			public void onReset() {
				loads.release();
			}

			public void onChanged(MapFeature feature) {
			}
		});

		ViewState first = view(48.8580, 2.2940), second = view(48.8620, 2.3000);
		// The first query of an area only starts the load and returns nothing yet.
		assertTrue(layer.query(first).isEmpty());
		// Waits up to 10 seconds for the load to finish; false here means no load completed.
		assertTrue(loads.tryAcquire(10, TimeUnit.SECONDS));
		List<Polygon3D> loaded = new ArrayList<Polygon3D>(layer.query(first));
		assertEquals(Collections.singletonList("1 at 24 m"), placed(loaded));
		// The polygon of the first building has a view, while the second building's polygon
		// (checked below) has none.
		assertNotNull(loaded.get(0).getView());

		// The result is ignored; this call only starts the second area's load.
		layer.query(second);
		assertTrue(loads.tryAcquire(10, TimeUnit.SECONDS));
		List<Polygon3D> next = new ArrayList<Polygon3D>(layer.query(second));
		assertEquals(Collections.singletonList("2 at 12 m"), placed(next));
		assertNull(next.get(0).getView());

		// with the server gone, a new area stays empty and the loaded ones are kept
		server.stop();
		ViewState elsewhere = view(10, 10);
		assertTrue(layer.query(elsewhere).isEmpty());
		// Polls the log every 50 ms, for at most 100 rounds (5 seconds), until the failed load has
		// logged under the layer's tag.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("WifiMarkerLayer").isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Exactly one error is logged for the one failed load.
		assertEquals(1, ShadowLog.getLogsForTag("WifiMarkerLayer").size());
		// A second query of the failed area still returns nothing.
		assertTrue(layer.query(elsewhere).isEmpty());
		// The first area returns the same polygons from memory, so no new load is started for it.
		assertEquals(loaded, new ArrayList<Polygon3D>(layer.query(first)));
		// No permit is left over, so neither the failed load nor the repeated queries reported a
		// reset.
		assertEquals(0, loads.availablePermits());
	}
}
