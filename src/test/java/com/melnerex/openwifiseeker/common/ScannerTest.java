/*
 * Tests the Wi-Fi scanner that runs on the main looper. They check the timing of its scans, the
 * current-network bar, and the captive-portal probe that opens a browser. Scan results and
 * connection info come from Robolectric's WifiManager shadow, and `connect` replaces the
 * connection info between scans. The scanner shared through `AppState.INSTANCE` is what the list
 * and the bar listen to. Calling `startScan` pushes a scan at once, without waiting for the period
 * to pass.
 */
package com.melnerex.openwifiseeker.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.TestDevice;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	@Test
	public void scansRepeatAtTheSetPeriodAndReachTheList() {
		Context app = TestDevice.set(String.valueOf(ActionMenuInfo.LIST_VIEW.ordinal()));
		// A seeker period of "5" means one scan every 5 s after the first.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_seeker_period), "5").commit();
		WiFiAR activity = TestDevice.launchAndGrant().get();
		ExpandableListView list = TestDevice.find(activity.findViewById(R.id.main_fragment), ExpandableListView.class);
		// Before any scan the list shows the three networks the device starts with.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Library", "00:11:22:33:44:10", "[ESS]", -50, 2412)));
		// The first scheduled scan comes at 1000 ms and replaces the list with the single Library
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("the first scan comes after a second", 1, list.getExpandableListAdapter().getGroupCount());

		shadowOf(wifi).setScanResults(Arrays.asList());
		// At 4900 ms after the first scan the empty results have not been read yet. The extra 100
		// ms reaches 5000 ms, the 5 s period, and the list then empties.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("then one every 5 s", 0, list.getExpandableListAdapter().getGroupCount());

		// a scanner built without auto-start scans once it is started
		List<ConnectionState> seen = new ArrayList<>();
		// The false flag keeps this scanner idle until start() is called. It uses the same
		// settings, so it also scans first after 1000 ms.
		WifiScanner scanner = new WifiScanner(wifi, new Handler(Looper.getMainLooper()), AppState.INSTANCE.getSettings(), false);
		scanner.addListener(seen::add);
		scanner.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, seen.size());
	}

	@Test
	public void theCurrentWifiBarShowsTheConnectionAndHidesWithout() throws Exception {
		Context app = TestDevice.set(null);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		View bar = activity.findViewById(R.id.currentWifi);
		// At launch the device is connected to Home at 72 Mbps, and the bar reads "SSID - speed".
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Home - 72Mbps", ((TextView) bar.findViewById(R.id.current_ssid)).getText().toString());

		// A network id of -1 makes the next scan treat the device as not connected, so the bar
		// hides.
		connect(app, -1, "10.0.0.1");
		AppState.INSTANCE.getWifiScanner().startScan();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void aNewConnectionBehindAPortalOpensTheBrowser() throws Exception {
		// Running AsyncTasks inline means the portal probe has finished before the started
		// activities are checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = TestDevice.set(null);
		PackageInfo firefox = new PackageInfo();
		firefox.packageName = "org.mozilla.firefox";
		shadowOf(app.getPackageManager()).installPackage(firefox);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		// The first started intent is the permission request from the launch. After it, nothing
		// was started because the probe got 204.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		assertNull("the probe got 204", shadowOf(activity).getNextStartedActivity());

		// From here on, the probe answers 302.
		TestDevice.PORTAL.answer(302);
		AppState.INSTANCE.getWifiScanner().startScan();
		// The connection has not changed, so it is not probed again and no browser opens despite
		// the 302.
		assertNull("the same connection is probed once", shadowOf(activity).getNextStartedActivity());
		// A new network id and address count as a new connection, which is probed. The 302 then
		// opens the probe URL in the installed browser.
		connect(app, 1, "10.0.0.2");
		AppState.INSTANCE.getWifiScanner().startScan();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.mozilla.firefox", browser.getComponent().getPackageName());
		assertEquals("http://google.com", browser.getDataString());

		// With 200, a new connection still opens the browser; only the 204 at launch counted as no
		// portal.
		TestDevice.PORTAL.answer(200);
		connect(app, 1, "10.0.0.3");
		AppState.INSTANCE.getWifiScanner().startScan();
		assertEquals("http://google.com", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * Sets the shadow's connection to Home with the given network id and address, at 72 Mbps. The
	 * scanner reads it on its next scan.
	 */
	private static void connect(Context app, int networkId, String address) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("00:11:22:33:44:40");
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setLinkSpeed(72);
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
