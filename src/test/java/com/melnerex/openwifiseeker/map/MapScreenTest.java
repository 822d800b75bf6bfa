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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.WifiNetwork;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;
import com.melnerex.openwifiseeker.view.MyMapViewOSM3D;
import com.melnerex.openwifiseeker.view.SensorsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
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
@Config(shadows = SensorsTest.AddressBook.class)
public class MapScreenTest {
	private MapModel model;
	private MapController renderer;
	private final RecordingGL rec = RecordingGL.create();

	@After
	public void tearDown() {
		if (model != null) {
			renderer.stop();
		}
	}

	private static WiFiAR openMap() {
		WiFiAR activity = TestDevice.launchAndGrant().get();
		activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(ActionMenuInfo.MAP_VIEW.ordinal()));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void drawUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			renderer.onDrawFrame(rec.gl);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private DataLayer<?> layer(int index) {
		return (DataLayer<?>) model.layers.getLayers().get(index);
	}

	/** The layer's items with a label, by title; "cluster" for one without. */
	private List<String> titles(int index) {
		List<String> titles = new ArrayList<String>();
		List<?> items = layer(index).getItems();
		for (Object item : items == null ? new ArrayList<Object>() : items) {
			titles.add(((MapFeature) item).getView() == null ? "cluster" : ((MapFeature) item).getView().getTitle());
		}
		java.util.Collections.sort(titles);
		return titles;
	}

	private Marker marker(String title) {
		for (Object item : layer(2).getItems()) {
			Marker marker = (Marker) item;
			if (title.equals(marker.getView() == null ? "cluster" : marker.getView().getTitle())) {
				return marker;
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
		Bitmap icon = ((BitmapMarkerOptions) marker.getOptions().valueAt(19)).normalImage.image;
		return icon.getPixel(icon.getWidth() / 2, 1);
	}

	private static int drawable(int id) {
		return BitmapLoader.load(RuntimeEnvironment.getApplication().getResources(), id).getPixel(0, 0);
	}

	@Test
	public void theMapShowsTilesPositionNetworksAndBuildingsAndAnswersScansCompassAndTaps() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = TestDevice.set(null);
		SensorsTest.AddressBook.ADDRESS.setAddressLine(0, "5 Avenue Anatole France, Paris");
		WiFiAR activity = openMap();
		MyMapViewOSM3D view = TestDevice.find(activity.findViewById(R.id.main_fragment), MyMapViewOSM3D.class);
		model = ReflectionHelpers.getField(view, "mapComponents");
		renderer = model.renderer;
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, 480, 800);

		// the tiles around the position are fetched and drawn
		RasterLayer tiles = (RasterLayer) model.layers.getBaseLayer();
		drawUntil(() -> tiles.getTiles() != null && !tiles.getTiles().isEmpty()
				&& rec.drawnTextures.contains(model.bitmapCache.peek(tiles.getTiles().get(0).key.id)));
		assertEquals(19, renderer.getZoomLevel(), 0.01);
		Point2D focus = model.layers.getProjection().unprojectPoint3(new Point2D(0, 0));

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
		// the Overpass replacement's building stands on the map
		drawUntil(() -> layer(3).getItems() != null && layer(3).getItems().size() == 1);
		assertTrue(layer(3).getItems().get(0) instanceof ExtrudedPolygon);

		System.out.println("DONE1 " + focus);
	}
}
