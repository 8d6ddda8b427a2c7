package com.mirenix.zyousdk.core.listener;

import java.util.ArrayList;

/**
 * Receives the store prices asked for with ZYouSDK.getGoodsPrice.
 */
public interface GoodsInfoListener {

    /** One JSON string per product: productId, price, price_amount_micros, price_currency_code. */
    void success(ArrayList<String> goodsInfo);

    void fail(String message);
}
