package com.android.billingclient.api;

/** Stand-in for Play Billing (see BillingClient): what the acknowledge and consume params share. */
abstract class TokenParams {
    String purchaseToken;
}
