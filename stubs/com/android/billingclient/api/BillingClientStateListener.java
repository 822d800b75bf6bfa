package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener (a billing service, not rebuilt).
 */
public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
