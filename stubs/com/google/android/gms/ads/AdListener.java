package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (an ad service, not rebuilt).
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
