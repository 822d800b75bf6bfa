package com.melnerex.openwifiseeker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;
import com.melnerex.openwifiseeker.view.SensorsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import app.geom.patch.ExtrudedPolygon;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.graphics.BitmapLoader;
import app.map.render.MapController;
import app.map.render.RecordingGL;
import app.marker.BitmapMarkerOptions;
import app.overlay.MapFeature;
import app.overlay.Marker;
import app.raster.RasterLayer;
import map.layer.DataLayer;

/**
 * The map screen from WiFiAR's start, its frames driven as GLSurfaceView drives the renderer.
 */
@RunWith(RobolectricTestRunner.class)
// The map and the networks it expires read the clock that the looper advances.
@Config(shadows = SensorsTest.AddressBook.class, instrumentedPackages = { "com.melnerex.openwifiseeker.map", "com.melnerex.openwifiseeker.model" })
public class MapScreenTest {
	// Kept so tearDown destroys whichever activity the test opened last.
	private ActivityController<WiFiAR> controller;
	private MapModel model;
	private MapController renderer;
	private final RecordingGL rec = RecordingGL.create();

	@After
	public void tearDown() {
		// the map fragment outlives the activity: its view goes with it, as on a device
		controller.pause().stop().destroy();
	}

	// Stores the controller before selecting, so tearDown still runs if the selection fails.
	private WiFiAR openMap(ActivityController<WiFiAR> started) {
		controller = started;
		WiFiAR activity = started.get();
		select(activity, ActionMenuInfo.MAP_VIEW);
		return activity;
	}

	/** The drawer's item for the view, tapped. */
	private static void select(WiFiAR activity, ActionMenuInfo view) {
		activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(view.ordinal()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Each frame advances both the looper clock and wall time by 25 ms, so posted timers and other
	// threads both move. After 200 frames, about 5 s, the final assert fails.
	private void drawUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			renderer.onDrawFrame(rec.gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private DataLayer<?> layer(int index) {
		return (DataLayer<?>) model.layers.getLayers().get(index);
	}

	/** The label's title; "cluster" for an item without a label. */
	private static String title(MapFeature item) {
		return item.getView() == null ? "cluster" : item.getView().getTitle();
	}

	/** The titles of the layer's items, sorted. */
	private List<String> titles(int index) {
		List<String> titles = new ArrayList<String>();
		List<?> items = layer(index).getItems();
		// A layer's items are null until it is first filled.
		for (Object item : items == null ? new ArrayList<Object>() : items) {
			titles.add(title((MapFeature) item));
		}
		// Sorted so that comparisons do not depend on the order of the layer's items.
		java.util.Collections.sort(titles);
		return titles;
	}

	private Marker marker(String wanted) {
		// Layer 2 holds the network markers; layer 1 holds the own position and layer 3 the
		// buildings.
		for (Object item : layer(2).getItems()) {
			if (wanted.equals(title((MapFeature) item))) {
				return (Marker) item;
			}
		}
		return null;
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		renderer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		renderer.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Point2D onScreen(Marker marker) {
		Point3D p = marker.getState().point;
		return renderer.projectToScreen(p.x, p.y, p.z);
	}

	private static int iconColour(Marker marker) {
		// Compares one pixel only, so it tells the drawables apart only while the sampled pixels
		// differ.
		Bitmap icon = ((BitmapMarkerOptions) marker.getOptions().valueAt(19)).normalImage.image;
		return icon.getPixel(icon.getWidth() / 2, 1);
	}

	private static int drawable(int id) {
		return BitmapLoader.load(RuntimeEnvironment.getApplication().getResources(), id).getPixel(0, 0);
	}

	@Test
	public void theMapShowsTilesPositionNetworksAndBuildingsAndAnswersScansCompassAndTaps() throws Exception {
		// Address lookups and fetches run as AsyncTasks; running them inline keeps them on the
		// test's thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = TestDevice.set(null);
		SensorsTest.AddressBook.ADDRESS.setAddressLine(0, "5 Avenue Anatole France, Paris");
		WiFiAR activity = openMap(TestDevice.launchAndGrant());
		MyMapViewOSM3D view = TestDevice.find(activity.findViewById(R.id.main_fragment), MyMapViewOSM3D.class);
		model = ReflectionHelpers.getField(view, "mapComponents");
		renderer = model.renderer;
		// GLSurfaceView creates and sizes the surface before the first frame; 480 by 800 is the
		// screen the taps below are projected onto.
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, 480, 800);

		// the tiles around the position are fetched and drawn
		RasterLayer tiles = (RasterLayer) model.layers.getBaseLayer();
		drawUntil(() -> tiles.getTiles() != null && !tiles.getTiles().isEmpty()
				&& rec.drawnTextures.contains(model.bitmapCache.peek(tiles.getTiles().get(0).key.id)));
		assertEquals(19, renderer.getZoomLevel(), 0.01);

		// the own position carries its address; each network has a marker with its SSID and icon
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(TestDevice.LATITUDE);
		fix.setLongitude(TestDevice.LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		drawUntil(() -> titles(1).contains("5 Avenue Anatole France, Paris") && titles(2).size() == 3);
		assertEquals(List.of("Cafe", "Home", "Office"), titles(2));
		assertEquals(drawable(R.drawable.wifi3d_current), iconColour(marker("Home")));
		assertEquals(drawable(R.drawable.wifi3d_free), iconColour(marker("Cafe")));
		assertEquals(drawable(R.drawable.wifi3d_lock), iconColour(marker("Office")));
		Point2D home = marker("Home").getAnchor();
		// the Overpass replacement's building stands on the map
		drawUntil(() -> layer(3).getItems() != null && layer(3).getItems().size() == 1);
		assertTrue(layer(3).getItems().get(0) instanceof ExtrudedPolygon);

		// the compass turns the map against the heading
		TestDevice.turn(0.701f, -0.0923f, -0.0923f);
		double azimuth = AppState.INSTANCE.getCompass().getOrientation().getAzimuth();
		renderer.onDrawFrame(rec.gl);
		// The heading is the negated azimuth; both sides are taken mod 360, so an azimuth of 30
		// and a heading of -30 both compare as 330.
		assertEquals((360 - azimuth) % 360, (renderer.getHeading() + 360) % 360, 0.5);

		// a tap on a network's label opens its info dialog
		Marker office = marker("Office");
		Point2D at = onScreen(office);
		// The first tap opens the label; the second, 10 px higher, hits the label and opens the
		// dialog.
		tap((float) at.x, (float) at.y);
		drawUntil(() -> office.getView().isAttached());
		tap((float) at.x, (float) at.y - 10);
		drawUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Office", shadowOf(info).getTitle().toString());
		info.dismiss();

		// zoomed out, the near networks Home and Cafe are one cluster; a tap on it zooms to it
		renderer.animateZoom(17, 0);
		drawUntil(() -> titles(2).equals(List.of("Office", "cluster")));
		Marker cluster = marker("cluster");
		at = onScreen(cluster);
		tap((float) at.x, (float) at.y);
		// A tap on a cluster zooms to 18; the margin allows for the animation landing just short
		// of it.
		drawUntil(() -> renderer.getZoomLevel() > 17.99);
		assertEquals(cluster.getState().point.y, renderer.getFocusPoint().y, 0.01);

		// a scan a minute later, 1 km north, without Office and Cafe and with a hidden network,
		// moves the markers, removes Office and Cafe and marks the hidden network
		renderer.animateZoom(19, 0);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> withCafe = new ArrayList<>(wifi.getScanResults().subList(0, 3));
		// An empty SSID is the hidden network, whose marker title is then "".
		withCafe.add(ShadowScanResult.newInstance("", "00:11:22:33:44:02", "[ESS]", -65, 2412));
		List<ScanResult> withoutCafe = new ArrayList<>(withCafe);
		withoutCafe.remove(2);
		shadowOf(wifi).setScanResults(withoutCafe);
		// 61 s passes the minute after which a network missing from the scans leaves the map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// 0.01 degrees of latitude is about 1.1 km north.
		fix.setLatitude(TestDevice.LATITUDE + 0.01);
		// The fix takes the elapsed time after the 61 s just passed, so it is newer than the
		// first.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		AppState.INSTANCE.getWifiScanner().startScan();
		TestDevice.turn(0.7f, -0.09f, -0.09f);
		drawUntil(() -> titles(2).equals(List.of("", "Home")) && marker("Home").getAnchor().y > home.y + 1000);

		// Cafe seen again, then gone a minute again, leaves the map again and no marker behind
		shadowOf(wifi).setScanResults(withCafe);
		AppState.INSTANCE.getWifiScanner().startScan();
		drawUntil(() -> titles(2).equals(List.of("", "Cafe", "Home")));
		shadowOf(wifi).setScanResults(withoutCafe);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AppState.INSTANCE.getWifiScanner().startScan();
		drawUntil(() -> titles(2).equals(List.of("", "Home")));
		Object map = ReflectionHelpers.getField(ReflectionHelpers.getField(ActionMenuInfo.MAP_VIEW, "listener"), "fragment");
		// Only the hidden network and Home keep markers; Cafe's marker went with it rather than
		// staying behind.
		assertEquals(2, ReflectionHelpers.<Set<?>>getField(map, "networkMarkers").size());

		// recenter brings the camera back to the position
		Point3D here = renderer.getFocusPoint();
		// Moves the camera 50 units east at once (duration 0), so the recenter has something to
		// undo.
		renderer.animateFocus(here.x + 50, here.y, here.z, 0, false);
		activity.findViewById(R.id.recenter).performClick();
		drawUntil(() -> Math.abs(renderer.getFocusPoint().x - here.x) < 0.01);
	}

	@Test
	public void aVisitSpendsOneFreeCallAndPastThemTheMapIsLockedUntilPurchased() {
		Context app = TestDevice.set(null);
		// 18 free calls already spent: this opening still shows the map, and the next finds it
		// locked.
		app.getSharedPreferences("PREFS_IAP", 0).edit().putInt("nb_limited_call", 18).commit();
		WiFiAR activity = openMap(TestDevice.launchAndGrant());
		MyMapViewOSM3D view = TestDevice.find(activity.findViewById(R.id.main_fragment), MyMapViewOSM3D.class);
		model = ReflectionHelpers.getField(view, "mapComponents");
		assertNotNull(ReflectionHelpers.getField(model.persistentCache, "database"));

		// leaving the map pauses its workers and closes its tile cache
		select(activity, ActionMenuInfo.LIST_VIEW);
		// Leaving the map must stop its workers and close the cache, or they keep running behind
		// the list.
		assertTrue(ReflectionHelpers.<Boolean>getField(model.executor, "paused"));
		assertNull(ReflectionHelpers.getField(model.persistentCache, "database"));

		activity = openMap(controller);
		assertNull(TestDevice.find(activity.findViewById(R.id.main_fragment), MyMapViewOSM3D.class));
		assertEquals(app.getString(R.string.nomap), TestDevice.find(activity.findViewById(R.id.main_fragment), TextView.class).getText().toString());

		// a test begins behind the purchase check: the map's purchase flag already stored
		app.getSharedPreferences("PREFS_IAP", 0).edit().putBoolean("map_ok", true).commit();
		// Destroys the current activity before relaunching; @After then destroys the new one.
		tearDown();
		// The permissions granted earlier in this test still hold, so a plain launch sets up.
		activity = openMap(TestDevice.launch());
		assertNotNull(TestDevice.find(activity.findViewById(R.id.main_fragment), MyMapViewOSM3D.class));
	}
}
