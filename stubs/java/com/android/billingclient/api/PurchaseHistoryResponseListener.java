package com.android.billingclient.api;

/** Stand-in for Play Billing (see BillingClient): only passed on by the SDK, never answered here. */
public interface PurchaseHistoryResponseListener {
}
