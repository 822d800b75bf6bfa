package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): nothing to set up, no ad is fetched.
 */
public final class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context) {
	}
}
