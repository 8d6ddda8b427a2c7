package com.android.billingclient.api;

/** Stand-in for Play Billing (see BillingClient). */
public final class AcknowledgePurchaseParams extends TokenParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds with no token check; the real builder throws without a token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
