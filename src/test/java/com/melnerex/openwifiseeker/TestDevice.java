package com.melnerex.openwifiseeker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.tile.HttpTileSource;
import captiveportal.ProbeServer;
import overpass.OverpassServer;
import tileserver.TileServer;

/**
 * The device a test or the start runs WiFiAR on: four access points in range (two of them "Home",
 * connected to the nearer), a GPS fix, a rotation-vector sensor and a camera. The last byte of a
 * BSSID sets the direction WifiScanner places the network in: 0x40 north, 0x32 about 20 degrees east of it, 0x4e about 20 degrees west, 0x01 east.
 * The connectivity probe is answered on this machine: 204, no captive portal, unless a test says
 * otherwise.
 */
public final class TestDevice {
	public static final double LATITUDE = 48.8584;
	public static final double LONGITUDE = 2.2945;
	public static final ProbeServer PORTAL;
	/** The map's tiles and, beside the device, a 30 m building "Tower" answered on this machine. */
	public static final TileServer TILES;
	public static final OverpassServer OVERPASS;

	static {
		try {
			// The servers start once per class load. A static initializer cannot throw a checked
			// exception, so IOException is rethrown unchecked.
			PORTAL = new ProbeServer();
			TILES = new TileServer(0);
			OVERPASS = new OverpassServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("height", "30");
		tags.put("name", "Tower");
		// The first and last points are equal, so the ring closes as a triangle about 11 to 33 m
		// north of the fix (1e-4 degrees of latitude is about 11 m).
		double[][] outline = { { LATITUDE + 1e-4, LONGITUDE }, { LATITUDE + 1e-4, LONGITUDE + 2e-4 },
				{ LATITUDE + 3e-4, LONGITUDE + 2e-4 }, { LATITUDE + 1e-4, LONGITUDE } };
		OVERPASS.addBuilding("7", outline, tags);
	}

	private TestDevice() {
	}

	/**
	 * initialView: the setting's value, or null to leave the setting as it is.
	 */
	public static Application set(String initialView) {
		Application app = RuntimeEnvironment.getApplication();
		// Reset on every call, because a test may have changed the probe's answer.
		PORTAL.answer(204);
		// The properties are set again on every call, since tests may clear them.
		System.setProperty("openwifiseeker.portal.probe", PORTAL.probeUrl());
		System.setProperty(HttpTileSource.SERVER_PROPERTY, TILES.getAddress());
		System.setProperty("openwifiseeker.overpass", OVERPASS.getAddress());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The two "Home" entries differ by BSSID. The connected one at -45 dBm is the nearer.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:40", "[WPA2-PSK-CCMP][ESS]", -45, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -70, 2437),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:32", "[ESS]", -60, 2462),
				ShadowScanResult.newInstance("Office", "00:11:22:33:44:4e", "[WEP][ESS]", -80, 5180)));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("00:11:22:33:44:40");
		// A network id of -1 means not connected, so 1 marks the connection as live.
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setLinkSpeed(72);
		shadowOf(wifi).setConnectionInfo(info);

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor, getDefaultSensor in turn() finds nothing.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

		if (initialView != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(app.getString(R.string.key_initial_view), initialView).commit();
		}
		return app;
	}

	/**
	 * Starts WiFiAR from the launcher; the user grants what it asks for.
	 */
	public static ActivityController<WiFiAR> launchAndGrant() {
		ActivityController<WiFiAR> controller = launch();
		// The launch must request permissions. Otherwise getLastRequestedPermission is null and
		// this line throws.
		String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// Pausing and resuming lets the activity pick up the grants in onResume. The looper is
		// then idled so the posted work runs.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Picks the drawer item and starts the activity it asks for, as Android does.
	 */
	public static <T extends Activity> ActivityController<T> open(WiFiAR activity, ActionMenuInfo item, Class<T> type) {
		// The item is picked by ordinal, so the drawer's menu order must match ActionMenuInfo.
		activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(item.ordinal()));
		Intent started;
		// Activities of other types are skipped. If none matches, getNextStartedActivity runs out,
		// returns null and the loop throws.
		do {
			started = shadowOf(activity).getNextStartedActivity();
		} while (!type.getName().equals(started.getComponent().getClassName()));
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, started).setup();
	}

	public static ActivityController<WiFiAR> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), WiFiAR.class);
		return Robolectric.buildActivity(WiFiAR.class, intent).setup();
	}

	/**
	 * Holds the device upright, turned by the given rotation vector.
	 */
	public static void turn(float x, float y, float z) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(new float[] {x, y, z}).build());
	}

	/**
	 * Lays the window out at its size and draws it once, as the screen does.
	 */
	public static void draw(Activity activity, android.graphics.Canvas canvas) {
		View decor = activity.getWindow().getDecorView();
		// EXACTLY forces the decor view to the canvas size whatever its own layout asks for.
		decor.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		decor.draw(canvas);
	}

	/**
	 * Depth-first and root first, this returns the first view of the type, or null when there is
	 * none.
	 */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
