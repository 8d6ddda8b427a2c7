/*
 * Wraps one Google Play BillingClient held in static fields, so every caller shares one client,
 * one connection flag and the activity passed to init. init must run first: it builds the client,
 * routes purchase updates to an OnPurchaseCallBack and starts connecting. Most other methods throw
 * while the client is null, and they restart the connection when the flag is false. Product
 * queries either feed the GoodsInfoListener with JSON strings or lead to a purchase flow launched
 * on the stored activity. Orders awaiting a server notification are staged in memory, saved to
 * SharedPreferences under "PND-" keys, and replayed with a retry counter.
 */
package com.mirenix.utils.googlePay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SPUtil;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.listener.GoodsInfoListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from one instance method that only logs, every member is static, so the class acts as a
 * process-wide holder rather than something to instantiate.
 */
public class NativeBillingClientManager {

    /**
     * Name of the SharedPreferences file that holds all pending orders; each entry key is "PND-"
     * plus an order id, and each value is a string set.
     */
    private static final String savePendingNotifyOrderKey = "ZYou.PendingNotifyOrder";
    /**
     * Retry limit. resumePendingNotifyOrderHistory drops an entry once its stored count reaches
     * this value, and markPendingNotifyOrderCanBeRemove sets the count straight to it.
     */
    private static final int pendingNotifyOrderRetryMaxNum = 10;
    /**
     * Preference key for the staged order. setPendingNotifyOrder sets it, removePendingNotifyOrder
     * resets it to empty, and savePendingNotifyOrder does nothing while it is null or empty.
     */
    private static String pendingNotifyOrderItemKey;
    /**
     * Staged record for that order, each field tagged by a prefix: "0|" order id, "1|" product id,
     * "2|" purchase state and "retryCount|" counter. It is public, so other code can read or alter
     * it before it is saved.
     */
    public static Set<String> pendingNotifyOrderSet;

    private static final String TAG = NativeBillingClientManager.class.getName();

    /**
     * Bound at class load to the loading thread's looper, or to the main looper when that thread
     * has none; the delayed reconnect runs on that thread.
     */
    private static Handler handler = new Handler( Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
    private static Runnable retryConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // 一直连接
            if (!mIsServiceConnected) {
                billingClient.startConnection(stateListener);
            }
        }
    };

    private static Activity mActivity;
    private static BillingClient billingClient;
    /**
     * True only after a setup result of OK and cleared on disconnect; methods read it to decide
     * whether to call startConnection, and they go on without waiting for that result.
     */
    private static boolean mIsServiceConnected;

    /**
     * Shared by every startConnection call. A failed setup only logs the code and leaves the flag
     * false, so the next client call that checks the flag tries to connect again.
     */
    static BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // 断开连接，主动重新连接
            mIsServiceConnected = false;
            Log.d(TAG, "BillingClient>connectionService -> onBillingServiceDisconnected");

            // The retry is delayed by one second through the handler rather than made inline from
            // the callback.
            handler.postDelayed(retryConnectRunnable, 1000);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() ==   BillingClient.BillingResponseCode.OK) {
                mIsServiceConnected = true;
                Log.d(TAG, "BillingClient>connectionService -> connected.");
            } else {
                Log.d(TAG, "BillingClient>connectionService -> onBillingSetupFinished: 连接失败code = " + billingResult.getResponseCode());
            }
        }
    };

    /**
     * ack 确认收货
     */
    public static void acknowledgePurchase(Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        if (billingClient == null) {
            throw new IllegalArgumentException("acknowledgePurchase(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        // Only a PURCHASED purchase that is not yet acknowledged is sent; for pending or already
        // acknowledged purchases the listener is never invoked.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }
    }

    /**
     * startConnection is asynchronous, and the outcome arrives in stateListener, so callers
     * continue before setup has finished.
     */
    private static void connectionService() {
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient>Please call init(); first!");
        }
        billingClient.startConnection(stateListener);
    }

    public static void consumeAsync(Purchase purchase, ConsumeResponseListener listener) {
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient>consumeAsync(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }
        Log.d(TAG, "BillingClient>consumeAsync, purchaseState: " + purchase.getPurchaseState());
        Log.d(TAG, "BillingClient>consumeAsync, isAcknowledged: " + purchase.isAcknowledged());
        // Consumes only a PURCHASED purchase whose isAcknowledged is false; an acknowledged or
        // pending purchase is skipped and the listener is not called.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * Once the client is null, later calls that need it throw until init runs again; getGoodsInfo
     * first reports a failure to its listener.
     */
    public static void endConnection() {
        if (billingClient == null) {
            return;
        }
        billingClient.endConnection();
        billingClient = null;
    }

    public static void getGoodsInfo(ArrayList<String> ids) {
        // Both results and failures go to the listener registered on MtCore; when the client is
        // null, fail is called before the exception is thrown.
        GoodsInfoListener listener = MtCore.instance().getGoodsInfoListener();
        if (billingClient == null) {
            listener.fail(mActivity.getString(ResUtil.getString("cannot_connect_GP_pay")));
            throw new IllegalArgumentException("BillingClient>getGoodsInfo(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        // 判断当前机器是否可以支持谷歌支付
        GoogleApiAvailability  googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(mActivity);
        // A user-resolvable Play services error is reported as unsupported; any other result,
        // success included, continues to the product query.
        if (googleApiAvailability.isUserResolvableError(result)) {
            if (MtCore.instance().getGoodsInfoListener() != null) {
                MtCore.instance().getGoodsInfoListener().fail(mActivity.getString(ResUtil.getString("not_support_GP_pay")));
            }
        } else {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String sku :
                    ids) {
                // Every id is queried as an in-app product, whatever kind it is in the store.
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // A non-OK response calls neither success nor fail on the listener.
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                //上一步查询成功后，拿到商品详细信息的键值对
                                if (productDetailsList != null) {
                                    ArrayList<String> goodsInfo = new ArrayList<>();
                                    for (ProductDetails productDetails : productDetailsList) {

                                        // One JSON string per product, holding productId,
                                        // formatted price, price_amount_micros and currency code.
                                        // A JSONException is logged, and the object as filled so
                                        // far is still added.
                                        JSONObject postData = new JSONObject();
                                        try {
                                            postData.put("productId", productDetails.getProductId());
                                            postData.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                            postData.put("price_amount_micros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                            postData.put("price_currency_code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.d(TAG, "BillingClient>getGoodsInfo, onProductDetailsResponse error:" + e.getMessage());
                                        }
                                        goodsInfo.add(postData.toString());
                                    }

                                    listener.success(goodsInfo);

                                } else {
                                    listener.fail(mActivity.getString(ResUtil.getString("googlepay_connect_error")));
                                }
                            }
                        }
                    }
            );
        }
    }

    public static boolean getServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * 初始化谷歌支付
     */
    public static void init(Activity activity, OnPurchaseCallBack callBack) {
        /**
         * enablePendingPurchases是必须要设置的
         */
        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        //监听支付状态
                        Log.d(TAG, "BillingClient>onPurchasesUpdated");
                        // OK with a non-null list goes to onPaySuccess and USER_CANCELED to
                        // onUserCancel. Every other case, OK with a null list included, passes the
                        // raw response code to responseCode.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&  purchases != null) {
                            Log.d(TAG, "BillingClient>onPurchasesUpdated: onPaySuccess");
                            callBack.onPaySuccess(purchases);
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // Handle an error caused by a user cancelling the purchase flow.
                            Log.d(TAG, "BillingClient>onPurchasesUpdated: onUserCancel");
                            callBack.onUserCancel();
                        } else {
                            Log.d(TAG, "BillingClient>onPurchasesUpdated: error-" + billingResult.getResponseCode());
                            callBack.responseCode(billingResult.getResponseCode());
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // Kept after the client is built; purchase flows and every SharedPreferences method read
        // it, so those calls also depend on init having run.
        mActivity = activity;

        // Connecting starts here; mIsServiceConnected stays false until stateListener reports OK.
        connectionService();
    }

    public static boolean isFeatureSupported(String type) {
        if (billingClient == null) {
            throw new IllegalArgumentException("isFeatureSupported(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        // Checked synchronously right after a possible reconnect request. Only OK counts as
        // supported; other codes log the debug message and return false.
        BillingResult  billingResult = billingClient.isFeatureSupported(type);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return  true;
        } else {
            Log.e(TAG,"isFeatureSupported: isFeatureSupported = false , errorMsg : " + billingResult.getDebugMessage());
            return false;
        }

    }

    /**
     * 谷歌支付
     *
     * @param p 购买项
     */
    private static BillingResult launchBillingFlow(final ProductDetails p) {
        if (mActivity == null || billingClient == null) {
            throw new IllegalArgumentException("BillingClient>launchBillingFlow(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // A subscription with offer details launches with the first offer's token. A subscription
        // without offers, or any other product type, is passed without a token.
        if ("subs".equals(p.getProductType())) {
            if (p.getSubscriptionOfferDetails() != null) {
                String offerToken = p.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParamsList        .add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(p)
                        .setOfferToken(offerToken)
                        .build());
            } else {
                productDetailsParamsList        .add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(p)
                        .build());
            }

        } else {
            productDetailsParamsList        .add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(p)
                    .build());
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Returns only the immediate launch result; the purchase outcome arrives later through the
        // listener set in init.
        return billingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    public static void markPendingNotifyOrderCanBeRemove(String orderId) {
        SharedPreferences sp = mActivity.getSharedPreferences(savePendingNotifyOrderKey, Context.MODE_PRIVATE);
        Map<String, ?> map =  sp.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String gId = entry.getKey();
            Set<String> pendingOrderSet = (Set<String>) entry.getValue();
            Log.d(TAG, "markCanBeRemove->gId: " + gId);
            String pendingNotifyOrder = "PND-" + orderId;
            // Only the entry whose key equals "PND-" plus the given order id is rewritten; all
            // others are left untouched.
            if (gId.equals(pendingNotifyOrder)) {

                String retryNumStr = "";
                int retryCount = 0;
                for (String string : pendingOrderSet) {
                    if (string.startsWith("retryCount|")) {
                        retryNumStr = string;
                        retryCount = Integer.parseInt(string.replace("retryCount|", ""));
                    }
                }

                Set<String> newSet = new LinkedHashSet<>(pendingOrderSet);
                newSet.remove(retryNumStr);
                // The count digits are replaced with the maximum, so "retryCount|2" becomes
                // "retryCount|10". The next resume run then drops the entry instead of notifying
                // again.
                newSet.add(retryNumStr.replace(retryCount+"", "" + pendingNotifyOrderRetryMaxNum));

                updatePendingNotifyOrder(pendingNotifyOrder, newSet);

            }
        }
    }

    /**
     * Logs each product's formatted one-time price on an OK response and reports nothing to any
     * listener.
     */
    private void onGetGoodsInfoSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (null != productDetailsList) {
                for (ProductDetails p : productDetailsList) {
                    Log.d(TAG, "getGoodsInfo, onGetGoodsInfoSkuDetailsResponse>price:" + p.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            }
        }
    }

    public static void queryInAppDetail(String productId, ProductDetailsResponseListener listener) {
        querySkuDetailsAsync(BillingClient.ProductType.INAPP, listener, productId);
    }

    public static void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        if (billingClient == null) {
            throw new IllegalArgumentException("acknowledgePurchase(); error . Please call init(); first!");
        }
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(productType)
                        .build();

        // The query goes straight to the client; the listener receives the purchase history
        // records for the given product type.
        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener);
    }

    public static List<Purchase> queryPurchases(String productType) {
        //检查记录，是否有之前还没通知服务器的订单
        resumePendingNotifyOrderHistory();

        Log.d(TAG, "BillingClient>history, queryPurchases...");
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient>acknowledgePurchase(); error . Please call init(); first!");
        }
        List<Purchase> resultList = new ArrayList<>();

        final QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder()
                .setProductType(productType);
        billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Objects.requireNonNull(purchaseList);
                    for (Purchase purchase : purchaseList) {
                        Log.d(TAG, "BillingClient>queryPurchases, json: " + purchase.getOriginalJson());
                        // Each purchase returned with an OK response is handed to MtCore.consume
                        // with true, before the list is collected.
                        MtCore.instance().consume(purchase,true);
                    }
                    resultList.addAll(purchaseList);
                }
            }
        });
        // An empty result list is returned as null rather than as an empty list.
        if (resultList.size() > 0) {
            return resultList;
        } else {
            return null;
        }

    }

    /**
     * Get available products for sale.
     */
    private static void querySkuDetailsAsync(String productType, ProductDetailsResponseListener listener, String... skuItemsName) {

        if (billingClient == null) {
            throw new IllegalArgumentException("querySkuDetailsAsync(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku :
                skuItemsName) {
            // Each name in the varargs becomes one product of the given type; the listener
            // receives the raw client response.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,listener);
    }

    /**
     * 查询订阅的可购买商品
     */
    public static void querySubDetail(String subId, ProductDetailsResponseListener listener) {
        querySkuDetailsAsync(BillingClient.ProductType.SUBS,listener, subId);
    }

    /**
     * Clears the staged set and key whichever order id is passed, so a later
     * savePendingNotifyOrder writes nothing until setPendingNotifyOrder runs again.
     */
    public static void removePendingNotifyOrder(String orderId) {
        if (pendingNotifyOrderSet != null) {
            pendingNotifyOrderSet.clear();
        }
        pendingNotifyOrderItemKey = "";

        SharedPreferences sp = mActivity.getSharedPreferences(savePendingNotifyOrderKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("PND-" + orderId);
        editor.apply();
    }

    public static void resumePendingNotifyOrderHistory() {
        SharedPreferences sp = mActivity.getSharedPreferences(savePendingNotifyOrderKey, Context.MODE_PRIVATE);
        Map<String, ?> map =  sp.getAll();
        Set<String> clearSet = new HashSet<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String gId = entry.getKey();
            Set<String> pendingOrderSet = (Set<String>) entry.getValue();
            Log.d(TAG, "resumePendingNotifyOrderHistory->gId: " + gId);
            String pendingOrderKey = "";
            String orderId = "";
            String productId = "";
            String purchaseState = "";
            int retryCount = 0;
            // Fields are read back by prefix; a set with no "retryCount|" entry keeps count 0 and
            // an empty key string.
            for (String string : pendingOrderSet) {
                if (string.startsWith("0|")) {
                    orderId = string.replace("0|", "");
                } else if (string.startsWith("1|")) {
                    productId = string.replace("1|", "");
                } else if (string.startsWith("2|")) {
                    purchaseState = string.replace("2|", "");
                } else if (string.startsWith("retryCount|")) {
                    pendingOrderKey = string;
                    retryCount = Integer.parseInt(string.replace("retryCount|", ""));
                }
            }

            // With the maximum of 10, a stored count of 10 is marked for removal, while a count of
            // 3 is rewritten as 4 and notified again.
            if (retryCount >= pendingNotifyOrderRetryMaxNum ) {
                // 重试次数超过最大次数之后，清除掉，表示放弃重试本条记录
                clearSet.add(orderId);
            } else {

                // 先删除原来数据中的键
                Set<String> newSet = new LinkedHashSet<>(pendingOrderSet);
                newSet.remove(pendingOrderKey);
                // 更新重试次数
                newSet.add(pendingOrderKey.replace(retryCount+"", "" + (retryCount+1)));
                // The key is rebuilt from the "0|" order id instead of being taken from the map
                // entry.
                updatePendingNotifyOrder("PND-" + orderId, newSet);

                MtCore.instance().rechargeNotifyByHistory(orderId, productId, purchaseState);
            }

        }

        // Entries are removed after the loop over the preference map. Each removal also clears the
        // staged in-memory order, as removePendingNotifyOrder always does.
        if (clearSet.size() > 0) {
            for (String orderId : clearSet) {
                removePendingNotifyOrder(orderId);
            }
        }

    }

    public static void savePendingNotifyOrder() {

        // Writes only after setPendingNotifyOrder has supplied a non-empty key and a set.
        if(pendingNotifyOrderItemKey == null){
            return;
        }

        if(pendingNotifyOrderItemKey.equals("")){
            return;
        }

        if (pendingNotifyOrderSet == null) {
            return;
        }

        SharedPreferences sp = mActivity.getSharedPreferences(savePendingNotifyOrderKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        // Above API 11 the editor's own putStringSet is used; API 11 and below go through SPUtil.
        if (Build.VERSION.SDK_INT > 11) {
            editor.putStringSet(pendingNotifyOrderItemKey, pendingNotifyOrderSet);
        } else {
            SPUtil.putStringSet(editor, pendingNotifyOrderItemKey, pendingNotifyOrderSet);
        }

        editor.apply();
    }

    public static void setPendingNotifyOrder(String orderId, String productId, String purchaseState) {

        // Replaces any previously staged order with a fresh set whose counter starts at 0. Nothing
        // is persisted until savePendingNotifyOrder is called.
        pendingNotifyOrderSet = new LinkedHashSet<>();
        pendingNotifyOrderSet.add("0|" + orderId);
        pendingNotifyOrderSet.add("1|" + productId);
        pendingNotifyOrderSet.add("2|" + purchaseState);
        pendingNotifyOrderSet.add("retryCount|0");

        pendingNotifyOrderItemKey = "PND-" + orderId;
    }

    public static void startInAppPurchase(String productId) {
        if (billingClient == null) {
            throw new IllegalArgumentException("querySkuDetailsAsync(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "BillingClient>startInAppPurchase  - > onSkuDetailsResponse: " + billingResult.toString()
                        + "\n onSkuDetailsResponse: " + responseCode
                        + "\n" + debugMessage + "\n");
                // Only the first returned product is used. A null or empty list launches nothing
                // and calls no callback, whatever the response code.
                if (productDetailsList != null && productDetailsList.size() > 0) {
                    Log.d(TAG, "BillingClient>startInAppPurchase  - > onSkuDetailsResponse: " + billingResult.toString()
                            + "  , "
                            + productDetailsList.toString());
                    // finalAmount is set from the price in micros divided by one million, so
                    // 990000 micros becomes 0.99.
                    ProductDetails p = productDetailsList.get(0);
                    //赋值以便支付后向服务器提交
                    MtCore.instance().finalAmount = (double) p.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000;
                    //发起支付
                    BillingResult launchResult = NativeBillingClientManager.launchBillingFlow(p);
                    Log.d(TAG, "BillingClient>调起Google支付: onSkuDetailsResponse: " + launchResult.toString());
                }
            }
        });
    }

    public static void startSubPurchase(String productId) {
        if (billingClient == null) {
            throw new IllegalArgumentException("startSubPurchase(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected) {
            connectionService();
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "BillingClient>startInAppPurchase  - > onSkuDetailsResponse: " + billingResult.toString()
                        + "\n onSkuDetailsResponse: " + responseCode
                        + "\n" + debugMessage + "\n");
                // Follows the same path as startInAppPurchase but for a subscription, and
                // finalAmount is not set.
                if (productDetailsList != null && productDetailsList.size() > 0) {
                    Log.d(TAG, "BillingClient>startInAppPurchase  - > onSkuDetailsResponse: " + billingResult.toString()
                            + "  , "
                            + productDetailsList.toString());
                    BillingResult launchResult = NativeBillingClientManager.launchBillingFlow(productDetailsList.get(0));
                    Log.d(TAG, "BillingClient>调起Google支付: onSkuDetailsResponse: " + launchResult.toString());
                }
            }
        });
    }

    /**
     * Overwrites the whole set stored under the key. A null or empty key, or a null set, is
     * ignored without writing.
     */
    public static void updatePendingNotifyOrder(String key, Set<String> values) {

        if(key == null){
            return;
        }

        if(key.equals("")){
            return;
        }

        if (values == null) {
            return;
        }

        SharedPreferences sp = mActivity.getSharedPreferences(savePendingNotifyOrderKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        if (Build.VERSION.SDK_INT > 11) {
            editor.putStringSet(key, values);
        } else {
            SPUtil.putStringSet(editor, key, values);
        }

        editor.apply();
    }

}
