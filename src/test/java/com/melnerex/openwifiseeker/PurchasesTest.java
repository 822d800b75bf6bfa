/*
 * Drives the app's purchase, advertising and policy screens under Robolectric on the TestDevice
 * setup. Purchases enter through BillingClient's test hook and are delivered by idling the main
 * looper. The tests then check toasts, the ad manager, AppState and the PREFS_IAP preferences.
 * Where a test needs a particular state at start, it writes the preferences before launch, and
 * drawer items are picked by the ordinal of their ActionMenuInfo.
 */
package com.melnerex.openwifiseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melnerex.openwifiseeker.activity.MyIAPActivity;
import com.melnerex.openwifiseeker.activity.MyPolicyActivity;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	@Test
	public void unpaidBothItemsOfferToBuyAndNoReportedPurchaseVerifies() throws Exception {
		Context app = TestDevice.set(null);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		// TestDevice.open picks the drawer item and builds the purchase activity from the intent
		// that item started.
		MyIAPActivity screen = TestDevice.open(activity, ActionMenuInfo.PURCHASES, MyIAPActivity.class).get();
		assertEquals(View.GONE, screen.findViewById(R.id.tvPremiumBought).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tvMapBought).getVisibility());
		// Both unlock rows are clicked before any purchase is reported.
		screen.findViewById(R.id.llUnlockPremium).performClick();
		screen.findViewById(R.id.llUnlockMap).performClick();

		BillingClient.reportPurchaseForTest(purchase(WiFiAR.premiumSku, 1));
		BillingClient.reportPurchaseForTest(purchase(WiFiAR.mapSku, 2));
		// Idling runs the purchase callbacks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no key: no signature verifies", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.adManager.isAdsDisabled());
		assertFalse(AppState.INSTANCE.isPurchased());
		SharedPreferences stored = app.getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE);
		assertFalse(stored.contains("premium_ok") || stored.contains("map_ok"));

		// The test SKU gives the success toast, but it stores nothing and leaves the ads on.
		BillingClient.reportPurchaseForTest(purchase(WiFiAR.testPurchaseSku, 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Purchase Successful", ShadowToast.getTextOfLatestToast());
		assertFalse(stored.contains("premium_ok") || stored.contains("map_ok"));
		assertFalse(activity.adManager.isAdsDisabled());
	}

	@Test
	public void storedPurchasesRemoveTheAdsAndUnlockTheMapAtStart() {
		Context app = TestDevice.set(null);
		// commit writes synchronously, so the values are in place when the activity reads them at
		// start.
		app.getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE).edit()
				.putBoolean("premium_ok", true).putBoolean("map_ok", true).commit();
		WiFiAR activity = TestDevice.launchAndGrant().get();
		assertTrue(activity.adManager.isAdsDisabled());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertTrue(AppState.INSTANCE.isPurchased());
		MyIAPActivity screen = TestDevice.open(activity, ActionMenuInfo.PURCHASES, MyIAPActivity.class).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPremiumBought).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvMapBought).getVisibility());
	}

	@Test
	public void theInterstitialIsAskedForOnTheFifthRunOnlyAndNeverWithPremium() {
		Context app = TestDevice.set(null);
		SharedPreferences runs = app.getSharedPreferences("PREFS_RUN", Context.MODE_PRIVATE);
		// With 3 runs stored, this launch is the fourth; the next launch is the fifth, the one
		// that loads the interstitial.
		runs.edit().putInt("nbRun", 3).commit();
		WiFiAR fourth = TestDevice.launchAndGrant().get();
		assertNull(fourth.adManager.interstitialAd);

		WiFiAR fifth = TestDevice.launch().get();
		assertTrue(fifth.adManager.interstitialAd.isLoaded());
		pickCameraView(fifth);
		// Picking the camera view shows the ad, after which it no longer reports loaded.
		assertFalse("shown", fifth.adManager.interstitialAd.isLoaded());
		assertNull("the sixth run starts again at one", TestDevice.launch().get().adManager.interstitialAd);

		// Resetting to 4 makes the next launch a fifth run again, this time with premium stored:
		// the ad is loaded, but picking the camera view does not show it.
		runs.edit().putInt("nbRun", 4).commit();
		app.getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE).edit().putBoolean("premium_ok", true).commit();
		WiFiAR premium = TestDevice.launch().get();
		pickCameraView(premium);
		assertTrue("not shown", premium.adManager.interstitialAd.isLoaded());
	}

	@Test
	public void thePolicyScreenShowsItsTextAndUpReturns() throws Exception {
		TestDevice.set(null);
		WiFiAR activity = TestDevice.launchAndGrant().get();
		ActivityController<MyPolicyActivity> controller = TestDevice.open(activity, ActionMenuInfo.POLICY, MyPolicyActivity.class);
		MyPolicyActivity policy = controller.get();
		String url = shadowOf((WebView) policy.findViewById(R.id.privacyPolicy)).getLastLoadedUrl();
		assertEquals("file:///android_asset/privacy-policy.html", url);
		try (InputStream page = policy.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy policy</h1>"));
		}

		// android.R.id.home is the up button, and handling it finishes the screen.
		assertTrue(policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(policy.isFinishing());
		assertEquals("back to its parent", WiFiAR.class.getName(), policy.getParentActivityIntent().getComponent().getClassName());
	}

	/**
	 * This relies on the drawer menu's items being in ActionMenuInfo order.
	 */
	private static void pickCameraView(WiFiAR activity) {
		activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
				.getMenu().getItem(ActionMenuInfo.CAMERA_VIEW.ordinal()));
	}

	/**
	 * A purchase as the store reports it, with a signature that is not the store's.
	 */
	private static Purchase purchase(String sku, int order) throws Exception {
		// The order number gives each purchase its own order id and token.
		return new Purchase("{\"orderId\":\"GPA.0000-" + order + "\",\"productId\":\"" + sku
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"token" + order + "\"}",
				Base64.encodeToString(new byte[256], Base64.NO_WRAP));
	}
}
