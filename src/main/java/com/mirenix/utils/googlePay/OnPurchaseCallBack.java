/*
 * Outcomes of a purchase flow: success with or without purchases, loading, failure, two cancels
 * and the raw response code.
 */
package com.mirenix.utils.googlePay;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Results of a Google Play purchase.
 */
public interface OnPurchaseCallBack {
    void onPaySuccess(List<Purchase> purchases);

    void onLoading();

    void onPaySuccess();

    void onPayFailure();

    void onPayCancel();

    void onUserCancel();

    void responseCode(int responseCode);
}
