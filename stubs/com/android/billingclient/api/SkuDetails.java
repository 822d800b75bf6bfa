package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's SkuDetails (a billing service, not rebuilt).
 */
public class SkuDetails {
	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
