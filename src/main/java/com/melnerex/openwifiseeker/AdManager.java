/*
 * Shows banner and interstitial ads for one Activity and keeps a run counter in the PREFS_RUN
 * shared preferences so interstitials are loaded only on some launches. Each construction advances
 * the stored counter through 2, 3, 4, 5, 1, 2 and so on. loadInterstitialAd acts only when the
 * counter is 5. Once disableAds has set adsDisabled, showInterstitial shows nothing and
 * loadBannerAd hides the banner instead of requesting one.
 */
package com.melnerex.openwifiseeker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager{
    protected Activity activity;
    protected AdView adView;
    protected InterstitialAd interstitialAd;
    protected int runCount;
    private boolean adsDisabled = false;

    public AdManager(Context context) {
        // The cast throws ClassCastException unless the Context passed in is an Activity.
        activity = (Activity) context;

        // Get count
        SharedPreferences prefs_run = context.getSharedPreferences("PREFS_RUN", Context.MODE_PRIVATE);
        // Worked example: on first use the default of 1 becomes 2 and is saved as 2. Later
        // constructions give 3, 4, 5, then 6, which wraps to 1.
        runCount = prefs_run.getInt("nbRun", 1);
        runCount++;
        if (runCount > 5) {
            runCount = 1;
        }

        // Save count so less ads are shown
        SharedPreferences.Editor editor = prefs_run.edit();
        editor.putInt("nbRun", runCount);
        editor.apply();
    }

    public void destroyAds() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void showInterstitial() {
        // An interstitial appears only after loadInterstitialAd created one that has finished
        // loading, and only while ads are enabled.
        if (interstitialAd != null && interstitialAd.isLoaded() && !adsDisabled) {
            interstitialAd.show();
        }
    }

    public boolean isAdsDisabled() { return adsDisabled; }

    public void loadBannerAd(Location location) {
        // adView is first looked up here. If disableAds runs earlier, hideAdView sees null and
        // does nothing, but the adsDisabled check below still hides the banner once it is found.
        adView = activity.findViewById(R.id.adView);
        // With premium the banner is not loaded, and stays hidden.
        if (adsDisabled) {
            hideAdView();
            return;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setLocation(location);
        AdRequest adRequest = builder.build();

        adView.loadAd(adRequest);
    }

    public void loadInterstitialAd(Location location) {
        // Because of the 1..5 cycle in the constructor, this branch runs on one construction in
        // five.
        if (runCount == 5) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.setLocation(location);
            AdRequest adRequest = builder.build();

            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    public void disableAds() {
        adsDisabled = true;
        hideAdView();
    }

    public void hideAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
