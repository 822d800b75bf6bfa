/*
 * Checks the camera view's radar and its camera. Each network's icon sits at a horizontal offset
 * from its bearing relative to the compass heading, at width/60 pixels per degree to match the 60
 * degree view angle set by TestCamera. A horizontal swipe nudges the compass heading, and the
 * icons follow. The helpers find an icon by the label drawn after it and recompute the expected
 * left margin from the same location, scan results and heading the view uses. A device with only a
 * front camera still opens that camera for the preview.
 */
package com.melnerex.openwifiseeker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.model.WifiNetwork;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	@Test
	public void radarPlacesEachNetworkByBearingAndSignalAndASwipeNudgesTheHeading() {
		// The preference given to TestDevice.set opens the app on the camera view.
		WifiManager wifi = (WifiManager) TestDevice.set(String.valueOf(ActionMenuInfo.CAMERA_VIEW.ordinal())).getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> inRange = new ArrayList<>(wifi.getScanResults());
		// Adds a fourth network, at -75 dBm and 2412 MHz, to the default scan results.
		inRange.add(ShadowScanResult.newInstance("Garden", "00:11:22:33:44:c6", "[ESS]", -75, 2412)); // a little east of south
		shadowOf(wifi).setScanResults(inRange);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		TestDevice.turn(0.701f, -0.0923f, -0.0923f);
		View main = activity.findViewById(R.id.main_fragment);
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Drawing once before the preview is up checks that the view draws without a camera.
		TestDevice.draw(activity, screen); // before the preview's surface, and its camera, are up
		CameraOverlayView overlay = TestCamera.showPreview(main);
		assertTrue("the camera preview runs", shadowOf(overlay.camera).isPreviewing());
		TestDevice.draw(activity, screen);

		RelativeLayout layout = (RelativeLayout) overlay.getParent();
		// The expected positions are computed from the heading the compass reports after the turn.
		double azimuth = AppState.INSTANCE.getCompass().getOrientation().getAzimuth();
		assertNotEquals("the sensor turned the heading", 0.0, azimuth, 0.5);
		RelativeLayout.LayoutParams home = icon(layout, "Home");
		RelativeLayout.LayoutParams cafe = icon(layout, "Cafe");
		assertEquals(expectedX(overlay.getWidth(), "Home", azimuth), home.leftMargin, 1);
		assertEquals(expectedX(overlay.getWidth(), "Cafe", azimuth), cafe.leftMargin, 1);
		assertEquals(expectedX(overlay.getWidth(), "Office", azimuth), icon(layout, "Office").leftMargin, 1);
		assertTrue("the stronger signal draws the smaller, nearer icon", home.width < cafe.width);

		// The pointer moves 100 px to the right, from x 50 to x 150.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0);
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 205, 0);
		layout.dispatchTouchEvent(down);
		layout.dispatchTouchEvent(move);
		shadowOf(Looper.getMainLooper()).idle();
		double nudged = AppState.INSTANCE.getCompass().getOrientation().getAzimuth();
		// That swipe lowers the heading by 1 degree, wrapped into [0, 360); for example 0.5
		// becomes 359.5.
		assertEquals((azimuth - 1 + 360) % 360, nudged, 0.01);
		TestDevice.draw(activity, screen);
		assertEquals(expectedX(overlay.getWidth(), "Home", nudged), icon(layout, "Home").leftMargin, 1);

		// turned a little west of south, the network a little east of it lies just left of centre
		TestDevice.turn(0.0923f, 0.701f, 0.701f);
		TestDevice.draw(activity, screen);
		azimuth = AppState.INSTANCE.getCompass().getOrientation().getAzimuth();
		// After this turn the heading lies between 180 and 200 degrees.
		assertTrue(azimuth > 180 && azimuth < 200);
		assertEquals(expectedX(overlay.getWidth(), "Garden", azimuth), icon(layout, "Garden").leftMargin, 1);
		// Garden lies left of centre but still on screen.
		assertTrue(icon(layout, "Garden").leftMargin > 0 && icon(layout, "Garden").leftMargin < overlay.getWidth() / 2);
	}

	@Test
	public void withOnlyAFrontCameraThePreviewOpensIt() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers one camera, id 0, facing front.
		ShadowCamera.addCameraInfo(0, front);
		TestDevice.set(String.valueOf(ActionMenuInfo.CAMERA_VIEW.ordinal()));
		WiFiAR activity = TestDevice.launchAndGrant().get();
		CameraOverlayView overlay = TestCamera.showPreview(activity.findViewById(R.id.main_fragment));
		// With no back camera, the preview opens the front one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(overlay.camera).isPreviewing());
	}

	/**
	 * Each label directly follows its icon among the children, so the search starts at 1 and
	 * returns the layout params of the child before the match; the "\n" keeps "Home" from matching
	 * a longer name such as "Homeless".
	 */
	private static RelativeLayout.LayoutParams icon(RelativeLayout layout, String ssid) {
		for (int i = 1; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(ssid + "\n")) {
				return (RelativeLayout.LayoutParams) layout.getChildAt(i - 1).getLayoutParams();
			}
		}
		throw new AssertionError(ssid + " is not on the radar");
	}

	/**
	 * Mirrors the view's layout: the centre plus width/60 pixels for each degree of the signed
	 * bearing difference.
	 */
	private static int expectedX(int width, String ssid, double azimuth) {
		Location here = AppState.INSTANCE.getLocationTracker().getBestLocation();
		for (WifiNetwork network : AppState.INSTANCE.getWifiScanner().getScanResult().getNetworks()) {
			if (network.getSsid().equals(ssid)) {
				Location there = new Location("");
				there.setLatitude(network.getPosition().latitude);
				there.setLongitude(network.getPosition().longitude);
				// Headings above 180 become negative so that they share bearingTo's range of -180
				// to 180.
				float heading = (float) azimuth > 180 ? (float) azimuth - 360 : (float) azimuth;
				// Adding 540 keeps the left side of % positive (it is at least 180), so the result
				// lies in [-180, 180); with width 320, bearing 170 and azimuth 190 (heading -170):
				// (170 + 170 + 540) % 360 - 180 = -20, giving 160 + (int) (-106.7) = 54.
				return width / 2 + (int) (width / 60f * ((here.bearingTo(there) - heading + 540) % 360 - 180));
			}
		}
		throw new AssertionError(ssid + " was not scanned");
	}
}
