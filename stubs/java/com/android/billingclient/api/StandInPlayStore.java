package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in Play store behind the stand-in BillingClient: its product list, which a test or the
 * example fills as a store's console would, and the purchases it completed and that are not yet
 * consumed. It answers unpaid: no purchase completes unless a test's own call to setPaid(true)
 * says so.
 */
public final class StandInPlayStore {

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final AtomicInteger orders = new AtomicInteger();
    private static boolean paid;

    private StandInPlayStore() {
    }

    /** Lists a one-time product at a price in micros (990000 is 0.99). */
    public static synchronized void listProduct(String productId, long priceAmountMicros, String currencyCode) {
        products.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, priceAmountMicros, currencyCode));
    }

    /** For a test only: whether the purchases launched from now on complete. */
    public static synchronized void setPaid(boolean paid) {
        StandInPlayStore.paid = paid;
    }

    /** Empties the store: no products, no owned purchases, unpaid. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paid = false;
    }

    static synchronized List<ProductDetails> find(QueryProductDetailsParams params) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    /** A completed purchase of the product, or null when the store answers unpaid. */
    static synchronized Purchase buy(String productId) {
        if (!paid || !products.containsKey(productId)) {
            return null;
        }
        int n = orders.incrementAndGet();
        Purchase purchase = new Purchase("GPA.0000-" + n, productId, "token-" + productId + "-" + n);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }
}
