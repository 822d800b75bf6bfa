/*
 * Checks that compass readings, a location fix and its geocoded address reach the camera overlay.
 * It also checks that the GPS-off dialog returns on resume after one cancel but stops after a
 * second. The AddressBook shadow replaces Geocoder lookups with one shared address, whose first
 * line the test sets before the fix arrives. AsyncTasks run inline, so the geocoding result is
 * ready right after the main looper idles.
 */
package com.melnerex.openwifiseeker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.AddressBook.class)
public class SensorsTest {

	/**
	 * The device's geocoder: every place has the one address.
	 */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * One static Address is shared by every lookup and every test; the test sets its line
		 * before the lookup reads it.
		 */
		public static final Address ADDRESS = new Address(Locale.FRANCE);

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults and always returns this one address.
			return Collections.singletonList(ADDRESS);
		}
	}

	@Test
	public void sensorValuesAndALocationWithItsAddressReachTheCameraView() {
		// AsyncTasks now run on the calling thread, so the address lookup finishes without waiting
		// on a worker thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = TestDevice.set(String.valueOf(ActionMenuInfo.CAMERA_VIEW.ordinal()));
		WiFiAR activity = TestDevice.launchAndGrant().get();
		CameraOverlayView overlay = TestCamera.showPreview(activity.findViewById(R.id.main_fragment));
		TestDevice.turn(0.701f, -0.0923f, -0.0923f);
		double azimuth = AppState.INSTANCE.getCompass().getOrientation().getAzimuth();
		assertNotEquals(0.0, azimuth, 0.5);
		// The overlay keeps the compass's azimuth and pitch.
		assertEquals(azimuth, overlay.azimuth, 1e-6);
		assertEquals(AppState.INSTANCE.getCompass().getOrientation().getPitch(), overlay.pitch, 1e-6);

		// Set before the fix so that the lookup it starts returns this line.
		AddressBook.ADDRESS.setAddressLine(0, "5 Avenue Anatole France, Paris");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.86);
		fix.setLongitude(2.30);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the fix and the lookup it starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48.86, overlay.location.getLatitude(), 1e-9);
		// Drawing makes the overlay show the label.
		TestDevice.draw(activity, new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		assertEquals("5 Avenue Anatole France, Paris", title((RelativeLayout) overlay.getParent()));
		assertEquals("5 Avenue Anatole France, Paris", AppState.INSTANCE.getLocationTracker().getLabel());
	}

	@Test
	public void withGpsOffTheDialogShowsUntilCancelledTwice() {
		Context app = TestDevice.set(null);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<WiFiAR> controller = TestDevice.launchAndGrant();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Launching with GPS disabled shows the dialog.
		assertEquals(app.getString(R.string.gps_disable), shadowOf(first).getMessage().toString());
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming after one cancel shows a new dialog.
		controller.pause().resume();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		// After the second cancel, resuming shows no new dialog, so the latest is still the second
		// one.
		assertSame("two cancels keep it away", second, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Returns the text of the first TextView ending in "Paris", or null when none does.
	 */
	private static String title(RelativeLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView
					&& ((TextView) layout.getChildAt(i)).getText().toString().endsWith("Paris")) {
				return ((TextView) layout.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}
}
