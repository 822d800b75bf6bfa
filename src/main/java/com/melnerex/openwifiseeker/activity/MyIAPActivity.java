/*
 * Purchase screen for two in-app items, shown full screen with an up button. Each unlock row
 * starts a purchase of its own SKU through the billing manager and SKU detail map held statically
 * on WiFiAR. A row is marked as bought from shared app state when the screen is created.
 * onConfigurationChanged reloads the layout for either orientation and rebinds the toolbar and its
 * up button.
 */
package com.melnerex.openwifiseeker.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.common.AppState;

/**
 * IAP :)
 */
public class MyIAPActivity extends AppCompatActivity {

	TextView tvPremiumBought;
	TextView tvUnlockPremium;
	TextView tvMapBought;
	TextView tvUnlockMap;
	LinearLayout llUnlockPremium;
	LinearLayout llUnlockMap;

	/**
	 * Starts the billing purchase flow for the given SKU key, looked up in WiFiAR's shared detail
	 * map; while that map is still empty, a tap does nothing.
	 */
	private void purchase(String sku) {
		if (!WiFiAR.skuDetails.isEmpty())
			WiFiAR.billingManager.launchPurchaseFlow(WiFiAR.skuDetails.get(sku));
	}

	/**
	 * Called from onResume, but it has no body, so resuming changes nothing on screen; the bought
	 * markers come only from onCreate.
	 */
	private void refresh() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Either orientation reloads the same iap layout, which creates a new view tree; the
		// toolbar lookup below has to follow so the action bar is bound to the new toolbar.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.iap);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status bar
		getWindow()
		.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);

        setContentView(R.layout.iap);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// premium stuff
		llUnlockPremium = findViewById(R.id.llUnlockPremium);
		// A click on each row passes that row's SKU to purchase: the premium SKU here and the map
		// SKU for the map row.
		llUnlockPremium.setOnClickListener(view -> purchase(WiFiAR.premiumSku));

		// map stuff
		llUnlockMap = findViewById(R.id.llUnlockMap);
		llUnlockMap.setOnClickListener(view -> purchase(WiFiAR.mapSku));

		tvPremiumBought = findViewById(R.id.tvPremiumBought);
		tvMapBought = findViewById(R.id.tvMapBought);
		tvUnlockPremium = findViewById(R.id.tvUnlockPremium);
		tvUnlockMap = findViewById(R.id.tvUnlockMap);

        // Premium counts as bought when the shared location callback exists and reports ads
        // disabled; if there is no callback yet, the premium row stays unmarked.
        if (AppState.INSTANCE.getLocationCallback() != null && AppState.INSTANCE.getLocationCallback().isAdsDisabled()) {
			llUnlockPremium.setBackgroundColor(getResources().getColor(R.color.green_trans));
			tvPremiumBought.setVisibility(View.VISIBLE);
		}

		// The map row reads the purchase flag kept directly on AppState instead.
		if (AppState.INSTANCE.isPurchased()) {
			llUnlockMap.setBackgroundColor(getResources().getColor(R.color.green_trans));
			tvMapBought.setVisibility(View.VISIBLE);
		}

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
    }

	@Override
    public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
            // The toolbar's up arrow returns to the parent activity in the same task; any other
            // item goes to the default handling.
            NavUtils.navigateUpFromSameTask(this);
            return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onResume() {
		super.onResume();
		refresh();
	}
}
