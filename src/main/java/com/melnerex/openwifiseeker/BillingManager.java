/*
 * Wraps the Play Billing client for one-time in-app products and reports results to a
 * BillingListener. The constructor builds the client with a purchase listener and starts
 * connecting. A successful setup runs queryPurchases and querySkuDetails. Purchases reported by
 * the listener for the three SKUs named in WiFiAR go through handlePurchase, which checks the
 * signature, acknowledges the purchase and notifies the listener. After endConnection the client
 * field is null, so no other method may be called on this instance after that.
 */
package com.melnerex.openwifiseeker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingManager {
    private BillingClient billingClient;
    private BillingListener listener;
    private List<String> skuList;
    private Context context;

    public BillingManager(Context context, BillingListener listener, List<String> skuList) {
        this.context = context;
        this.listener = listener;
        this.skuList = skuList;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(createPurchaseListener());
        billingClient = builder.build();

        // A newly built client is not ready, so this starts the connection whose setup callback
        // triggers the queries.
        if (!billingClient.isReady()) {
            connectBilling();
        }
    }

    private PurchasesUpdatedListener createPurchaseListener() {
        return (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            // Only an OK result with a non-null list is processed. On any other code except
            // SERVICE_DISCONNECTED the update is dropped without notice.
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(WiFiAR.testPurchaseSku) ||
                            purchase.getSku().equals(WiFiAR.premiumSku) ||
                            purchase.getSku().equals(WiFiAR.mapSku)) {
                        handlePurchase(purchase);
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                // On a disconnect the manager reconnects, and a successful setup then queries
                // owned purchases and SKU details again.
                connectBilling();
            }
        };
    }

    private boolean isPurchaseValid(Purchase purchase) {
        // The test SKU is accepted without a check. Every other SKU needs
        // PurchaseSecurity.verifyPurchase to accept its original JSON and signature under
        // PUBLIC_KEY.
        if (!purchase.getSku().equals(WiFiAR.testPurchaseSku)) {
            return PurchaseSecurity.verifyPurchase(PurchaseSecurity.PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
        }
        return true;
    }


    private void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Purchases and SKU details are queried only after a successful setup, because
                // both need a ready client. The empty disconnect callback below means a failed
                // setup is not retried here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                    querySkuDetails(skuList);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are ignored and the listener hears
        // nothing about them.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (isPurchaseValid(purchase)) {
                // Acknowledge the purchase
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                // The acknowledgement result is only logged. The listener is notified right away
                // without waiting for that result, and invalid purchases are neither acknowledged
                // nor reported.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> Log.d("purchase", "Purchase Acknowledged"));
                if (listener != null) {
                    listener.onPurchaseComplete(purchase);
                }
            }
        }
    }

    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void queryPurchases() {
        // This reads the owned in-app purchases synchronously. It is called from the setup
        // callback once the client is ready.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        // The list is replaced by one holding only purchased, valid entries. If the client
        // returned null, the listener receives null.
        if (purchases != null) {
            List<Purchase> verified = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isPurchaseValid(purchase)) {
                    verified.add(purchase);
                }
            }
            purchases = verified;
        }
        if (listener != null) {
            listener.onPurchasesQueried(purchases);
        }
    }

    public void querySkuDetails(List<String> skuList) {
        // A fresh map is built for each call. The listener gets it only when the query returns OK
        // with a non-null list, keyed by SKU.
        HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setType(BillingClient.SkuType.INAPP);
        builder.setSkusList(skuList);
        SkuDetailsParams params = builder.build();

        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
                if (listener != null) {
                    listener.onSkuDetailsLoaded(skuDetailsMap);
                }
            }
        });
    }

    public void launchPurchaseFlow(SkuDetails skuDetails) {
        // The call does nothing silently if the client is not ready or the details are null. The
        // stored context must be an Activity for the cast below.
        if (billingClient.isReady() && skuDetails != null) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            BillingFlowParams billingFlowParams = builder.build();
            billingClient.launchBillingFlow((Activity) context, billingFlowParams);
        }
    }

    /**
     * Implemented by WiFiAR. All three callbacks arrive from billing client callbacks or from
     * queryPurchases.
     */
    public interface BillingListener {
        void onPurchaseComplete(Purchase purchase);

        void onSkuDetailsLoaded(HashMap<String, SkuDetails> skuDetails);

        void onPurchasesQueried(List<Purchase> purchases);
    }
}
