package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for Google Mobile Ads' request (an ad service, not rebuilt).
 */
public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
