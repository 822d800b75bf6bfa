/*
 * Checks how the app joins networks from the list view and from a tap on the camera radar. A saved
 * network is enabled directly, an open one is saved with no key management, and a secured one
 * opens a password dialog. A WEP key of 10 hex digits is stored bare and any other key is quoted,
 * while a WPA key goes into preSharedKey. The answer helper fills in the dialog and reports the
 * network enabled last, which the tests compare against the ids they expect. The info dialog lists
 * security, signal and distance, and its positive button joins the network.
 */
package com.melnerex.openwifiseeker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void theListEnablesASavedNetworkJoinsAnOpenOneAndAsksTheKeyOfASecuredOne() {
		WifiManager wifi = (WifiManager) TestDevice.set(String.valueOf(ActionMenuInfo.LIST_VIEW.ordinal()))
				.getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager shadowWifi = shadowOf(wifi);
		WifiConfiguration home = new WifiConfiguration();
		// WifiManager keeps SSIDs inside quotes, so the saved network is named with them.
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		ExpandableListView list = TestDevice.find(activity.findViewById(R.id.main_fragment), ExpandableListView.class);

		tapGroup(list, 1); // Cafe, open
		// The shadow records the last enable as a pair: the network id first and the boolean
		// passed with it second.
		int cafeId = shadowWifi.getLastEnabledNetwork().first;
		assertTrue(shadowWifi.getLastEnabledNetwork().second);
		WifiConfiguration cafe = shadowWifi.getWifiConfiguration(cafeId);
		assertEquals("\"Cafe\"", cafe.SSID);
		// An open network is saved with key management NONE.
		assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		tapGroup(list, 2); // Office, WEP: a key of 10 hex digits is passed bare
		assertEquals("Office", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// Only the dialog is open; nothing new is enabled until it is answered.
		assertEquals(cafeId, (int) shadowWifi.getLastEnabledNetwork().first);
		int officeId = answer("0a1b2c3d4e", R.id.ok_button);
		assertEquals("0a1b2c3d4e", shadowWifi.getWifiConfiguration(officeId).wepKeys[0]);

		// Removed so that the next tap finds no saved Office and asks for a key again.
		wifi.removeNetwork(officeId);
		tapGroup(list, 2); // any other key is quoted
		officeId = answer("my key", R.id.ok_button);
		assertEquals("\"my key\"", shadowWifi.getWifiConfiguration(officeId).wepKeys[0]);

		wifi.removeNetwork(officeId);
		tapGroup(list, 2); // so is a 5 character key of hex digits
		officeId = answer("cafe1", R.id.ok_button);
		assertEquals("\"cafe1\"", shadowWifi.getWifiConfiguration(officeId).wepKeys[0]);

		wifi.removeNetwork(officeId);
		tapGroup(list, 2);
		// Cancel enables nothing, so the last enabled id is still the one removed above.
		assertEquals("Cancel joins nothing", officeId, answer("0a1b2c3d4e", R.id.cancel_button));
		// Only Home and Cafe remain saved.
		assertEquals(2, wifi.getConfiguredNetworks().size());

		list.expandGroup(0);
		// After group 0 is expanded, flat position 1 is its first child.
		list.performItemClick(null, 1, 0); // the other "Home" access point, saved
		// The saved Home is enabled again, and no new configuration is added.
		assertEquals(homeId, (int) shadowWifi.getLastEnabledNetwork().first);
		assertEquals(2, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void aTapOnTheRadarAsksTheWpaKeyAndTheInfoDialogShowsTheNetwork() {
		WifiManager wifi = (WifiManager) TestDevice.set(String.valueOf(ActionMenuInfo.CAMERA_VIEW.ordinal()))
				.getSystemService(Context.WIFI_SERVICE);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		CameraOverlayView overlay = TestCamera.showPreview(activity.findViewById(R.id.main_fragment));
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// The screen is drawn twice before the icons are read.
		TestDevice.draw(activity, screen);
		TestDevice.draw(activity, screen);
		RelativeLayout layout = (RelativeLayout) overlay.getParent();
		View home = icon(layout, "Home");
		// A down and an up at the same point make a tap on the Home icon.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, home.getX(), home.getY(), 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, home.getX(), home.getY(), 0));
		assertEquals("Home", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		int id = answer("secret", R.id.ok_button);
		// A WPA key is stored in quotes as the pre-shared key.
		assertEquals("\"secret\"", shadowOf(wifi).getWifiConfiguration(id).preSharedKey);

		WifiNetwork cafe = AppState.INSTANCE.getWifiScanner().getScanResult().getNetworks().stream()
				.filter(network -> network.getSsid().equals("Cafe")).findFirst().get();
		AppState.INSTANCE.getWifiScanner().getDialogHelper().showNetworkInfo(cafe, activity, false);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cafe", shadowOf(info).getTitle().toString());
		// The distance is formatted with the default locale and no decimals, the same way the
		// dialog formats it.
		assertEquals(String.format(Locale.getDefault(), "Security: NONE\nSignal: -60 dBm\nDistance: %.0f m", cafe.getDistance()),
				shadowOf(info).getMessage().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button joins Cafe, so the last enabled network is Cafe.
		assertEquals("\"Cafe\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
	}

	private static void tapGroup(ExpandableListView list, int group) {
		// The flat position equals the group index only while the earlier groups are collapsed,
		// which is why group 0 is expanded only after the last group tap.
		list.performItemClick(list.getExpandableListAdapter().getGroupView(group, false, null, list), group, group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types the key in the password dialog and presses the button; gives the network enabled
	 * last, or -1.
	 */
	private static int answer(String key, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText(key);
		dialog.findViewById(button).performClick();
		assertTrue(shadowOf(dialog).hasBeenDismissed());
		WifiManager wifi = (WifiManager) dialog.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Gives -1 when no network has been enabled yet.
		return shadowOf(wifi).getLastEnabledNetwork() == null ? -1 : shadowOf(wifi).getLastEnabledNetwork().first;
	}

	/**
	 * Same lookup as the radar's: the view just before the label whose text starts with the SSID
	 * and a newline.
	 */
	private static View icon(RelativeLayout layout, String ssid) {
		for (int i = 1; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(ssid + "\n")) {
				return layout.getChildAt(i - 1);
			}
		}
		throw new AssertionError(ssid + " is not on the radar");
	}
}
