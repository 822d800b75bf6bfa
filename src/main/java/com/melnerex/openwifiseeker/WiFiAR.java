/*
 * Main activity: it delays all setup until every required permission is granted, then wires the
 * app together once. onCreate only calls super. Each onResume either requests missing permissions
 * or runs initialize, which is guarded by the initialized flag. initialize sets up AppState,
 * settings listeners, billing, ads, saved purchase flags, the toolbar and drawer, navigation, the
 * current Wi-Fi view, the compass, the location tracker and the Google API client. Purchase
 * results come back through the BillingListener methods, which disable ads or mark the map as
 * purchased. onDestroy and onBackPressed check initialized so they never touch fields that were
 * never set.
 */
package com.melnerex.openwifiseeker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.common.CompassSensor;
import com.melnerex.openwifiseeker.common.LocationTracker;
import com.melnerex.openwifiseeker.common.SettingsManager;
import com.melnerex.openwifiseeker.navigation.ActionMenu.ActionMenuInfo;
import com.melnerex.openwifiseeker.perms.PermsCallbackAdapter;
import com.melnerex.openwifiseeker.perms.PermsUtil;
import com.melnerex.openwifiseeker.receiver.MyAlarmReceiver;
import com.melnerex.openwifiseeker.view.CurrentWifiView;
import com.melnerex.openwifiseeker.view.NavigationMenuController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WiFiAR extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener, BillingManager.BillingListener {

    // Billing IDs
    public static String testPurchaseSku = "android.test.purchased";
    public static String premiumSku = "wifiar_premium";
    public static String mapSku = "wifiar_map";
    /**
     * Empty until the first successful SKU detail query, then replaced as a whole by
     * onSkuDetailsLoaded.
     */
    public static HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    @SuppressLint("StaticFieldLeak")
    public static BillingManager billingManager;
    CompassSensor compass;
    LocationTracker locationTracker;
    protected AdManager adManager;
    private Toolbar toolbar;
    private NavigationMenuController viewNavigator;
    private ActionMenuInfo initialView;
    /**
     * Set at the start of initialize so that later onResume calls skip setup. onDestroy and
     * onBackPressed read it to tell whether setup ever ran.
     */
    private boolean initialized = false;
    /**
     * Counts Cancel presses on the GPS dialog. Once it reaches 2, showGpsDialog does nothing for
     * the rest of this activity instance.
     */
    private int gpsDenyCount = 0;
    /**
     * Prevents a second GPS dialog from stacking when onResume runs again while one is still open.
     */
    private boolean gpsDialogShowing = false;
    private CurrentWifiView currentWifiView;

    // Largest function of all, initializes app and everything
    private void initialize() {
        // Initialize all variables
        if (!initialized) {
            initialized = true;
            // Full screen
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setFlags(flags, flags);

            AppState appState = AppState.INSTANCE;
            appState.initialize(this);

            SettingsManager settings = appState.getSettings();
            settings.removePreferenceListeners();
            settings.addPreferenceListener(this);
            MyAlarmReceiver.applySettings(this);

            // The layout must be set before the toolbar and drawer lookups below, and before
            // navigation selects its first view.
            setContentView(R.layout.activity_open_wifi_seeker);

            List<String> moreSkus = Arrays.asList(WiFiAR.testPurchaseSku, WiFiAR.premiumSku, WiFiAR.mapSku);
            // The activity is both context and listener. Connection and the purchase and SKU
            // queries complete later, through the callbacks below.
            WiFiAR.billingManager = new BillingManager(this, this, moreSkus);

            MobileAds.initialize(this);

            adManager = new AdManager(this);
            // The ad manager is registered as AppState's location callback. savePurchase and
            // onPurchasesQueried reach it there to call disableAds.
            appState.setLocationCallback(adManager);

            // IAP Handling
            SharedPreferences prefs_IAP = getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE);
            // Flags saved by savePurchase take effect at once, before billing answers. Without
            // map_ok, the stored limited call count, defaulting to 0, is restored instead.
            boolean load_map_ok = prefs_IAP.getBoolean("map_ok", false);
            boolean load_premium_ok = prefs_IAP.getBoolean("premium_ok", false);
            int nbLimitedCall = prefs_IAP.getInt("nb_limited_call", 0);

            if (load_premium_ok) {
                adManager.disableAds();
            }
            if (load_map_ok) {
                AppState.INSTANCE.markPurchased();
            }
            else {
                AppState.INSTANCE.setLimitedCallCount(nbLimitedCall);
            }

            // toolbar
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // drawer layout
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.open, R.string.close
            );
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            initialView = settings.getInitialView();
            viewNavigator = new NavigationMenuController(this, initialView);
            // Applies the initial view as if the user had chosen it. This path calls
            // adManager.showInterstitial, so adManager must already exist at this point.
            this.onNavigationItemSelected(viewNavigator.getSelectedMenuItem());

            currentWifiView = new CurrentWifiView(this);
            // currentWifiView stays registered with the scanner until onDestroy removes it.
            appState.getWifiScanner().addObserver(currentWifiView);
            compass = new CompassSensor(this);

            appState.setCompass(compass);
            locationTracker = new LocationTracker();
            appState.setLocationTracker(locationTracker);
            // The tracker started here is stopped in onDestroy, and onResume asks it whether GPS
            // is disabled.
            locationTracker.start();

            // Locations manager
            GoogleApiClient.Builder locationBuilder = new GoogleApiClient.Builder(this);
            locationBuilder.addApi(LocationServices.API);
            // The client is auto-managed by this activity with client id 0. Connection failures
            // reach an empty listener and are ignored.
            locationBuilder.enableAutoManage(this, 0, connectionResult -> {
            });
            GoogleApiClient locationClient = locationBuilder.build();

            appState.setApiClient(locationClient);
            if (AppState.INSTANCE.getApiClient() != null) {
                AppState.INSTANCE.getApiClient().connect();
            }
        }
    }

    // Check the location settings and ask the user to enable location if needed
    private void requestLocationUpdates() {
        // Nothing is checked below API 23, so the GPS dialog's OK button then has no further
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // High-accuracy updates every 30000 ms, accepted as often as every 5000 ms.
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(5000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(AppState.INSTANCE.getApiClient(), builder.build());
            result.setResultCallback(settingsResult -> {
                final Status status = settingsResult.getStatus();
                // Only RESOLUTION_REQUIRED is acted on, by showing the system prompt with request
                // code 1000. Other statuses and a failed intent send are ignored.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(AppState.INSTANCE.getActivity(), 1000);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                }
            });
        }
    }

    // Request permission for loc, storage and cam
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

            // Both overrides only delegate to the adapter. The outcome is handled by the next
            // onResume, which checks the missing permissions again.
            PermsCallbackAdapter callback = new PermsCallbackAdapter() {
                @Override
                public void onGranted() {
                    super.onGranted();
                }

                @Override
                public void onDenied() {
                    super.onDenied();
                }
            };

            PermsUtil.request(this, callback, perms);
        }
    }

    private boolean closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Returns true only when it actually closed the drawer. onBackPressed uses this so that
        // Back first closes an open drawer.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    // Show dialog if GPS is disabled
    private void showGpsDialog() {
        // Example: two Cancel presses raise gpsDenyCount to 2, and after that the dialog never
        // appears again even though GPS stays off.
        if (!gpsDialogShowing && gpsDenyCount < 2) {
            gpsDialogShowing = true;
            AlertDialog.Builder alertDialogBuilder;
            // On API 19 and below the dialog is built with the CustomAlertDialog theme.
            if (Build.VERSION.SDK_INT <= 19) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.CustomAlertDialog);
                alertDialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(this);
            }

            alertDialogBuilder.setTitle(this.getResources().getString(R.string.localization_title));
            alertDialogBuilder.setMessage(this.getResources().getString(R.string.gps_disable));

            alertDialogBuilder.setPositiveButton(this.getResources().getString(R.string.ok), (dialogInterface, i) -> {
                gpsDialogShowing = false;
                // OK clears the flag and checks location settings, which may bring up the system
                // enable prompt.
                requestLocationUpdates();
            });

            alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.cancel), (dialog, which) -> {
                dialog.cancel();
                gpsDialogShowing = false;
                // Only Cancel counts toward the limit of two. OK does not reset the count.
                gpsDenyCount++;
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
            hideDialogDivider(alertDialog);
        }
    }

    /* Makes the dialog's title divider transparent. */
    private void hideDialogDivider(Dialog dialog) {
        // The platform id is looked up by name at runtime. The null check leaves the dialog
        // unchanged when no such view is found.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        }
    }

    private void savePurchase(Purchase purchase) {
        // Premium disables ads through the registered callback and saves premium_ok. The map SKU
        // marks the purchase and saves map_ok. The test SKU changes nothing.
        if (purchase.getSku().equals(WiFiAR.premiumSku)) {
            if (AppState.INSTANCE.getLocationCallback() != null) {
                AppState.INSTANCE.getLocationCallback().disableAds();
            }
            SharedPreferences.Editor prefsEditor = getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("premium_ok", true).apply();
        } else if (purchase.getSku().equals(WiFiAR.mapSku)) {
            AppState.INSTANCE.markPurchased();
            SharedPreferences.Editor prefsEditor = getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("map_ok", true).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is deferred to onResume, so it runs only after permissions are granted.
        super.onCreate(savedInstanceState);
    }

    // Gets the view navigator for use in other classes
    public NavigationMenuController getViewNavigator() {
        return this.viewNavigator;
    }

    public void updateToolbarVisibility() {
        // The selected menu entry applies itself first. The toolbar is then hidden for the camera,
        // map and list views and shown for all others.
        viewNavigator.getSelected().applyTo(this);
        if (viewNavigator.getSelected().equals(ActionMenuInfo.CAMERA_VIEW) || viewNavigator.getSelected().equals(ActionMenuInfo.MAP_VIEW) || viewNavigator.getSelected().equals(ActionMenuInfo.LIST_VIEW))
            toolbar.setVisibility(View.GONE);
        else
            toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updateToolbarVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        updateToolbarVisibility();

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Any exception from the menu lookup or selection is printed and swallowed, so the
        // interstitial is still attempted and the event reported as handled.
        try {
            this.closeDrawer();
            ActionMenuInfo.fromMenuId(item.getItemId()).onSelected(this, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every navigation, including the initial one and the one Back triggers. It shows
        // something only when an interstitial has loaded and ads are not disabled.
        adManager.showInterstitial();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While any permission is missing, initialize is never reached; Back and onDestroy then
        // leave the fields it sets alone.
        if (PermsUtil.getMissingPermissions(this).size() > 0) {
            requestPermissions();
        } else {
            this.initialize();
            updateToolbarVisibility();

            // Checked on every resume after setup, so the dialog can appear again until the deny
            // limit is reached.
            if (locationTracker.isGpsDisabled()) {
                showGpsDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Without setup, the scanner observer, compass, tracker and ad manager were never created,
        // so only the framework cleanup runs.
        if (!initialized) {
            super.onDestroy();
            return;
        }
        AppState.INSTANCE.getWifiScanner().removeObserver(currentWifiView);
        AppState.INSTANCE.getWifiScanner().stop();
        compass.stop();
        locationTracker.stop();
        if (billingManager != null) {
            billingManager.endConnection();
        }
        adManager.destroyAds();
        // AppState's reference to this activity is cleared last, after everything that uses
        // AppState has stopped.
        AppState.INSTANCE.clearActivity();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The screen watcher and the Wi-Fi on/off alarms follow the settings.
        MyAlarmReceiver.applySettings(this);
    }

    @Override
    public void onPurchaseComplete(Purchase purchase) {
        // The toast shows before the purchase is saved. savePurchase ignores SKUs other than
        // premium and map.
        Toast.makeText(this, "Purchase Successful", Toast.LENGTH_SHORT).show();

        savePurchase(purchase);
    }

    @Override
    public void onSkuDetailsLoaded(HashMap<String, SkuDetails> skuDetailsMap) {
        // Replaces the shared static map that other code reads SKU details from.
        skuDetails = skuDetailsMap;
    }

    @Override
    public void onPurchasesQueried(List<Purchase> purchases) {
        // Null means the query returned no list. Unlike savePurchase, restored purchases change
        // only in-memory state and do not write PREFS_IAP.
        if(purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(WiFiAR.premiumSku)) {
                    if (AppState.INSTANCE.getLocationCallback() != null)
                        AppState.INSTANCE.getLocationCallback().disableAds();
                    // A premium purchase skips the map check because one purchase has only one
                    // SKU.
                    continue;
                }
                if (purchase.getSku().equals(WiFiAR.mapSku)) {
                    AppState.INSTANCE.markPurchased();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Nothing is paused here. The tracker, compass and scanner are stopped only in onDestroy.
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Before setup, viewNavigator and initialView are null, so Back falls through to the
        // default behavior.
        if (!initialized) {
            super.onBackPressed();
        } else if (!closeDrawer()) {
            // Back from any other view returns to the initial view. Only from the initial view
            // does it leave the activity.
            if (initialView.equals(viewNavigator.getSelected())) {
                super.onBackPressed();
            } else {
                viewNavigator.setSelected(initialView);
                onNavigationItemSelected(viewNavigator.getSelectedMenuItem());
            }
        }
    }
}
