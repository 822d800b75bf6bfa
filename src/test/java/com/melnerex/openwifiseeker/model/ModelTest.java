/*
 * Checks the model's pure logic: how a scan's capability string maps to a security type, how
 * WifiManager's quoted SSIDs and integer IP addresses are read, how the connected access point is
 * chosen among scanned networks, and how signal strength becomes a 0 to 100 rating and a distance.
 */
package com.melnerex.openwifiseeker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melnerex.openwifiseeker.model.SecurityInfo.SecurityType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ModelTest {

	@Test
	public void securityIsTheStrongestSchemeNamedAndWpsBesideWpaDoesNotLowerIt() {
		// The WPS flag next to WPA2 does not lower the result.
		assertEquals(SecurityType.WPA2, SecurityType.fromCapabilities("[WPA2-PSK-CCMP][WPS][ESS]"));
		// An RSN entry with SAE counts as WPA2.
		assertEquals(SecurityType.WPA2, SecurityType.fromCapabilities("[RSN-SAE-CCMP][ESS]"));
		assertEquals(SecurityType.WPA, SecurityType.fromCapabilities("[WPA-PSK-TKIP][ESS]"));
		assertEquals(SecurityType.WEP, SecurityType.fromCapabilities("[WEP][ESS]"));
		// WPS on its own is reported only when no stronger scheme is named.
		assertEquals(SecurityType.WPS, SecurityType.fromCapabilities("[WPS][ESS]"));
		// No scheme in the string gives NONE.
		assertEquals(SecurityType.NONE, SecurityType.fromCapabilities("[ESS]"));
	}

	@Test
	public void wifiManagerFormsAreReadBack() {
		// The surrounding quotes are stripped.
		assertEquals("Home", SecurityInfo.normalizeSsid("\"Home\""));
		// A hex form without quotes is kept as it stands.
		assertEquals("0x4142", SecurityInfo.normalizeSsid("0x4142"));
		// The lowest byte comes first: C0 = 192, A8 = 168, 00 = 0, 11 = 17.
		assertEquals("192.168.0.17", SecurityInfo.formatIpAddress(0x1100A8C0));
	}

	@Test
	public void connectedNetworkIsFoundAmongChildrenOrMadeFromTheConnection() {
		WifiNetwork near = new WifiNetwork("Home", "aa:01", 2412, -45, "[WPA2]");
		WifiNetwork far = new WifiNetwork("Home", "aa:02", 2412, -70, "[WPA2]");
		WifiConnection toFar = new WifiConnection("Home", "aa:02", "10.0.0.2", 72);
		// Two scanned access points share the SSID "Home"; the connection names the BSSID of the
		// farther one.
		ConnectionState state = new ConnectionState(Arrays.asList(near, far), toFar, Collections.emptyList());
		// The connected access point is taken out of the list, leaving only the other "Home".
		assertEquals(Collections.singletonList(near), state.getNetworks());
		// Matching is by BSSID, and it returns the scanned object itself rather than a copy.
		assertSame(far, state.getWifiNetwork());

		// This BSSID matches no scanned network, so the network is built from the connection's own
		// SSID.
		WifiConnection unseen = new WifiConnection("Hidden", "bb:01", "10.0.0.3", 54);
		state = new ConnectionState(Arrays.asList(near, far), unseen, Collections.emptyList());
		assertEquals("Hidden", state.getWifiNetwork().getSsid());
		assertEquals(false, WifiConnection.EMPTY.isConnected());
	}

	@Test
	public void nearerAndStrongerSignalsRankHigher() {
		WifiNetwork strong = new WifiNetwork("a", "1", 2412, -45, "");
		WifiNetwork weak = new WifiNetwork("b", "2", 2412, -80, "");
		// Within these cases, -45 dBm rates 100, -80 dBm rates 40, and -110 dBm rates 0.
		assertEquals(100, strong.getSignal(), 0);
		assertEquals(40, weak.getSignal(), 0);
		assertEquals(0, new WifiNetwork("c", "3", 2412, -110, "").getSignal(), 0);
		// Free-space path loss: -45 dBm at 2412 MHz is under 2 m, -80 dBm about 100 m.
		assertEquals(1.76, strong.getDistance(), 0.01);
		// For -80 dBm: 10^((27.55 - 67.65 + 80) / 20) = 10^1.995, about 98.9 m; the -45 dBm case
		// gives about 1.76 m the same way.
		assertEquals(98.9, weak.getDistance(), 0.5);
	}
}
