package com.android.billingclient.api;

/** Stand-in for Play Billing (see BillingClient). */
public final class ConsumeParams extends TokenParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unchecked here; the real builder requires a token.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
