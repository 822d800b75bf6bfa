/*
 * Tracks the device location through two provider listeners, GPS first and network second. Each
 * caches its latest fix and a reverse-geocoded address and forwards fixes and addresses to
 * LocationCallback observers. start reads the ad manager and context from AppState, creates the
 * listeners once, requests updates from both providers every 1 s or 10 m, and replays last known
 * fixes; stop removes the updates. The first fix that arrives while a network is connected loads
 * banner and interstitial ads once, and each such fix starts a background geocode. getBestLocation
 * prefers GPS, then network, then a shared placeholder with zero coordinates.
 */
package com.melnerex.openwifiseeker.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melnerex.openwifiseeker.AdManager;
import com.melnerex.openwifiseeker.callbacks.LocationCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationTracker {

    /**
     * Returned instead of null. getLastLocation recognises it by identity, and its zero
     * coordinates make applyDeclination skip it.
     */
    private static final Location unknownLocation = new Location("Unknown");
    // Copied on write: the reverse geocode task walks it off the main thread.
    private final List<LocationCallback> observers = new CopyOnWriteArrayList<>();
    private ProgressDialog progressDialog = null;
    private LocationManager locationManager = null;
    private ProviderLocationListener[] listeners = null;
    private AdManager adManager = null;
    /**
     * Shared by both listeners, so ads load once per tracker, whichever provider reports first.
     */
    private boolean firstFixDelivered = false;

    /**
     * locationManager is set only in start, just before the listeners are created, so it guards
     * the array. GPS is asked first, and "" is returned before start or while no geocode has
     * succeeded.
     */
    public String getAddress() {
        if (locationManager != null) {
            for (ProviderLocationListener listener : listeners) {
                String address = listener.getAddress();
                if (address != null) return address;
            }
        }
        return "";
    }

    /**
     * A fix counts only when both latitude and longitude are nonzero. Each listener starts with an
     * empty Location at zero coordinates, so both are skipped until a real fix arrives. Example:
     * GPS still at (0, 0) and network at (48.1, 11.6) returns the network fix.
     */
    public Location getBestLocation() {
        Location location;
        if (locationManager != null) {
            location = listeners[0].getLocation();

            if (location != null && (location.getLatitude() != 0.0 && location.getLongitude() != 0.0)) {
                return location;
            }

            location = listeners[1].getLocation();
            if (location != null && (location.getLatitude() != 0.0 && location.getLongitude() != 0.0)) {
                return location;
            }
        }
        return unknownLocation;
    }

    /**
     * Reads the context from AppState, so AppState must have an activity set first.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppState.INSTANCE.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Requires start to have set locationManager.
     */
    public boolean isGpsDisabled() {
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Requests without a Looper argument deliver updates on the calling thread's Looper, so this
     * must run on such a thread. A missing permission or absent provider is swallowed, and that
     * provider simply gets no updates.
     */
    public void start() {
        adManager = AppState.INSTANCE.getLocationCallback();
        if (locationManager == null) {
            locationManager = (LocationManager) AppState.INSTANCE.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (null == listeners) {
            listeners = new ProviderLocationListener[]{
                    new ProviderLocationListener(LocationManager.GPS_PROVIDER, locationManager),
                    new ProviderLocationListener(LocationManager.NETWORK_PROVIDER, locationManager)
            };
        }
        try {
            if (null != locationManager) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000,
                        10.0f,
                        listeners[0]);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        try {
            if (null != locationManager) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000,
                        10.0f,
                        listeners[1]);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        // Replays each provider's last known fix so observers get a location before the first live
        // update.
        for (ProviderLocationListener listener : listeners) {
            listener.loadLastKnownLocation();
        }
    }

    public void addObserver(LocationCallback callback) {
        observers.add(callback);
    }

    /**
     * Listeners and their cached fixes are kept, so a later start reuses them.
     */
    public void stop() {
        if (null != locationManager && null != listeners) {
            for (ProviderLocationListener listener : listeners) {
                try {
                    locationManager.removeUpdates(listener);

                } catch (Exception ignored) {}
            }
        }
    }

    public void removeObserver(LocationCallback callback) {
        observers.remove(callback);
    }

    public void addListener(LocationCallback callback) {
        addObserver(callback);
    }

    public void removeListener(LocationCallback callback) {
        removeObserver(callback);
    }

    /**
     * The best fix, or null while neither provider has one.
     */
    public Location getLastLocation() {
        Location location = getBestLocation();
        return location == unknownLocation ? null : location;
    }

    public String getLabel() {
        return getAddress();
    }

    /**
     * One per provider; holds that provider's latest fix and address for the tracker's getters.
     */
    private class ProviderLocationListener implements LocationListener {

        LocationManager locationManager;
        Location lastLocation;
        String address;
        long lastUpdateTime;
        String provider;

        ProviderLocationListener(String provider, LocationManager manager) {
            locationManager = manager;
            lastLocation = new Location(provider);
            lastUpdateTime = System.currentTimeMillis();
            this.provider = provider;
        }

        /**
         * Runs on the AsyncTask worker thread, so onAddress reaches observers on that thread, not
         * the main thread. It asks for one result and keeps its first address line; on IOException
         * the previous address stays.
         */
        private void reverseGeocode() {
            Geocoder geocoder = new Geocoder(AppState.INSTANCE.getContext(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        1);

                if (null != addresses && addresses.size() > 0) {
                    address = addresses.get(0).getAddressLine(0);

                    for (LocationCallback observer : observers) {
                        observer.onAddress(address);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces lastLocation with the returned object, where onLocationChanged copies into the
         * existing one. Zero coordinates are not filtered here, and a SecurityException leaves the
         * cached fix as it was.
         */
        void loadLastKnownLocation() {
            Location location = null;

            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException ignored) {
            }
            if (location != null) {
                lastLocation = location;
                for (LocationCallback observer : observers) {
                    observer.onLocation(lastLocation);
                }
                if (isNetworkConnected()) {
                    if (!firstFixDelivered && null != adManager) {
                        adManager.loadBannerAd(lastLocation);
                        adManager.loadInterstitialAd(lastLocation);
                        firstFixDelivered = true;
                    }
                    // The string argument is ignored by doInBackground.
                    new ReverseGeocodeTask().execute("");
                }
            }
        }

        String getAddress() {
            return address;
        }

        public Location getLocation() {
            return lastLocation;
        }

        /**
         * Null fixes and fixes with a zero coordinate are ignored. The dialog is reached through
         * AppState's tracker rather than the enclosing one.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null && (location.getLatitude() != 0.0 && location.getLongitude() != 0.0)) {
                if (AppState.INSTANCE.getLocationTracker().progressDialog != null) {
                    AppState.INSTANCE.getLocationTracker().progressDialog.dismiss();
                }
                // set copies into the existing object, so a Location already returned by
                // getLocation sees the update.
                lastLocation.set(location);
                lastUpdateTime = System.currentTimeMillis();
                for (LocationCallback observer : observers) {
                    observer.onLocation(location);
                }

                if (isNetworkConnected()) {
                    if (!firstFixDelivered && null != adManager) {
                        adManager.loadBannerAd(location);
                        adManager.loadInterstitialAd(location);
                        firstFixDelivered = true;
                    }
                    new ReverseGeocodeTask().execute("");
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Observers can get the same fix twice, once inside loadLastKnownLocation and again here.
         * Without any fix they get the zero-coordinate starting Location.
         */
        @Override
        public void onProviderEnabled(String provider) {
            loadLastKnownLocation();
            for (LocationCallback observer : observers) {
                observer.onLocation(lastLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        /**
         * Inner, non-static task holding its listener; onPostExecute does nothing, because results
         * go out through the observers.
         */
        @SuppressLint("StaticFieldLeak")
        private class ReverseGeocodeTask extends AsyncTask<String, Integer, Void> {
            @Override
            protected Void doInBackground(String... params) {
                reverseGeocode();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }

    }
}
