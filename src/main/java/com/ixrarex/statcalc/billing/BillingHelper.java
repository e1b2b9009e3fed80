/*
 * Wraps a Play BillingClient for one activity. The constructor builds the client and starts
 * connecting. The connection callback tells the PurchaseListener whether setup worked and, if it
 * did, reports the in-app purchases the account already owns. Purchases from flows that
 * initiatePurchaseFlow starts come back through onPurchasesUpdated, which reports them or, for an
 * already-owned item, queries again. Every callback and call stores the latest response code in
 * one field, which getResponseCode exposes. destroy ends the connection, and nothing in this class
 * connects again afterwards.
 */
package com.ixrarex.statcalc.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ixrarex.statcalc.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the Play billing client, reports the setup and the owned in-app purchases to its
 * listener, and starts purchase flows whose purchases it reports the same way.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";

    private final Activity activity;
    private final PurchaseListener listener;
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so the code reads as not connected until
     * onBillingSetupFinished overwrites it.
     */
    private int responseCode = BillingResponseCode.SERVICE_DISCONNECTED;

    public interface PurchaseListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingClientSetupFinished();

        void onBillingClientSetupFailed();
    }

    public BillingHelper(Activity activity, final PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Passing this as the listener routes the client's purchase results to onPurchasesUpdated
        // below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                responseCode = billingResult.getResponseCode();
                DebugLog.log(TAG, "setup finished, response code " + responseCode);
                // On OK the listener hears that setup finished before any purchases arrive. The
                // owned-purchases query follows straight away.
                if (responseCode == BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished();
                    queryOwnedPurchases();
                } else {
                    listener.onBillingClientSetupFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported as a failed setup. Nothing in this class calls
                // startConnection again.
                responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
                DebugLog.log(TAG, "billing service disconnected");
                listener.onBillingClientSetupFailed();
            }
        });
    }

    /** The last response code the billing client gave. */
    public int getResponseCode() {
        return responseCode;
    }

    public void initiatePurchaseFlow(String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        // Only the launch result is stored here. The outcome of the purchase arrives later through
        // onPurchasesUpdated.
        responseCode = billingClient.launchBillingFlow(activity, params).getResponseCode();
        DebugLog.log(TAG, "purchase flow for " + sku + ", response code " + responseCode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        responseCode = billingResult.getResponseCode();
        DebugLog.log(TAG, "purchases updated, response code " + responseCode + ": " + purchases);
        // OK with a null list reports nothing. Any code other than OK or ITEM_ALREADY_OWNED, such
        // as a user cancel, is only logged.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The store says the product is owned: report what the account owns.
            queryOwnedPurchases();
        }
    }

    public void destroy() {
        DebugLog.log(TAG, "ending the billing connection");
        billingClient.endConnection();
    }

    private void queryOwnedPurchases() {
        // Covers INAPP products only, so subscriptions are never reported. The call returns its
        // result directly rather than through a callback.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = result.getPurchasesList();
        // When the query fails, the listener gets an empty list and never null, so it cannot tell
        // a failure apart from owning nothing.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            DebugLog.log(TAG, "owned purchases query failed, response code " + result.getResponseCode());
            purchases = new ArrayList<>();
        }
        listener.onPurchasesUpdated(purchases);
    }
}
