// Stand-in for the Google Play Billing Library's BillingClient: there is no store here, so the
// account owns nothing and no purchase can be made. Only a test's own call to
// recordOwnedPurchaseForTesting gives the account an owned in-app product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class BillingClient {
    /** Owned in-app SKUs, per application (one device's store account). */
    private static final Map<Context, Set<String>> OWNED_SKUS = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final PurchasesUpdatedListener listener;
    private boolean connected;
    private boolean ended;

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the store account of the context's application now owns this in-app SKU. */
    public static void recordOwnedPurchaseForTesting(Context context, String sku) {
        synchronized (OWNED_SKUS) {
            OWNED_SKUS.computeIfAbsent(context.getApplicationContext(), key -> new HashSet<>()).add(sku);
        }
    }

    /**
     * Always answers OK on the next main-looper turn and never calls onBillingServiceDisconnected;
     * the real client reports the Play Store service's answer and calls that method when the
     * connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            if (!ended) {
                connected = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ended = true;
        connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(BillingResponseCode.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        // Any type but INAPP gives an empty OK list here, where the real client also lists
        // subscriptions.
        if (SkuType.INAPP.equals(skuType)) {
            for (String sku : ownedSkus()) {
                purchases.add(new Purchase(sku));
            }
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    /** No store sells anything here: the answer is ITEM_ALREADY_OWNED or ITEM_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode;
        if (!connected) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (SkuType.INAPP.equals(params.getSkuType()) && ownedSkus().contains(params.getSku())) {
            responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else {
            responseCode = BillingResponseCode.ITEM_UNAVAILABLE;
        }
        final BillingResult result = new BillingResult(responseCode);
        mainHandler.post(() -> {
            if (!ended) {
                listener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    private Set<String> ownedSkus() {
        synchronized (OWNED_SKUS) {
            Set<String> owned = OWNED_SKUS.get(appContext);
            return owned == null ? new HashSet<>() : new HashSet<>(owned);
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** No purchase is ever pending here, so there is nothing to set up. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A listener for purchase updates is required");
            }
            return new BillingClient(context, listener);
        }
    }
}
