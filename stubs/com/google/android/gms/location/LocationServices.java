package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' LocationServices (not served): the settings check asks the
 * device's LocationManager whether GPS is on, and offers the location settings screen if not.
 */
public final class LocationServices {
	public static final Api API = new Api();
	/**
	 * Ignores the request, checking only GPS, unlike Play services.
	 */
	public static final SettingsApi SettingsApi = (client, request) -> {
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		Status status = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? new Status(LocationSettingsStatusCodes.SUCCESS, null)
				: new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		return new PendingResult<>(new LocationSettingsResult(status));
	};

	private LocationServices() {
	}
}
