/*
 * Unlike the real client, which binds to the Play service through the given context, this stub
 * ignores the context, reports OK on every startConnection and never calls
 * onBillingServiceDisconnected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (no registry here serves Play Billing): only
 * the members the SDK calls. It sells what StandInPlayStore lists and answers on the main thread,
 * as the real client does; a purchase completes only when a test has set the store paid.
 */
public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new StandInClient(listener);
        }
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    private static final class StandInClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean connected;

        StandInClient(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
        }

        private static BillingResult result(int code, String message) {
            return new BillingResult(code, message);
        }

        private BillingResult state() {
            return connected ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            main.post(() -> {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return state();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The token is ignored and nothing is recorded, so Purchase.isAcknowledged stays
            // false.
            main.post(() -> listener.onAcknowledgePurchaseResponse(state()));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            main.post(() -> {
                BillingResult result = !connected ? state() : StandInPlayStore.consume(params.purchaseToken)
                        ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
                listener.onConsumeResponse(result, params.purchaseToken);
            });
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            main.post(() -> listener.onProductDetailsResponse(state(),
                    connected ? StandInPlayStore.find(params) : Collections.<ProductDetails>emptyList()));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            main.post(() -> listener.onQueryPurchasesResponse(state(),
                    connected ? StandInPlayStore.owned() : Collections.<Purchase>emptyList()));
        }

        /**
         * Never calls the listener, whereas the real client answers with history records.
         */
        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!connected || params.productDetailsParamsList.isEmpty()) {
                return connected ? result(BillingResponseCode.DEVELOPER_ERROR, "no product") : state();
            }
            final Purchase purchase = StandInPlayStore.buy(params.productDetailsParamsList.get(0).productDetails.getProductId());
            main.post(() -> {
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null);
                } else {
                    List<Purchase> purchases = Collections.singletonList(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
                }
            });
            return result(BillingResponseCode.OK, "");
        }
    }
}
