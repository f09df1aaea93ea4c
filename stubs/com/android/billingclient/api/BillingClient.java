// Stand-in for Google Play Billing's BillingClient and the Play store behind it. The store is
// static, so every client in the app (the SDK's and the billing activity's) sees the same one:
// its products are what a test or the example registers with addProduct; a purchase flow answers
// unpaid (USER_CANCELED) unless payNextPurchase() was called for it; a paid purchase gets a token
// and an order id and stays owned until consumeAsync. Answers come on the main looper, as the
// library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingClient {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static final List<String> consumed = new CopyOnWriteArrayList<>();
    private static final AtomicInteger connections = new AtomicInteger();
    private static final AtomicInteger orders = new AtomicInteger();
    private static volatile boolean payNext = false;
    private static volatile int setupResponseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    // ---- the store: what a test or the example sets and reads

    /** Puts a product in the store; formatted prices are made from the micros and the currency. */
    public static ProductDetails addProduct(String productId, String productType, String title, String description, long priceMicros, String currencyCode) {
        ProductDetails details = new ProductDetails(productId, productType, title, description, priceMicros, currencyCode);
        products.put(productId, details);
        return details;
    }

    /** The next purchase flow (only that one) is paid instead of cancelled. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** The response code every later startConnection answers with (OK until set). */
    public static void setSetupResponse(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    public static List<String> consumedTokens() {
        return new ArrayList<>(consumed);
    }

    /** How many times any client called startConnection. */
    public static int connectionCount() {
        return connections.get();
    }

    // ---- the library's API

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The store stand-in makes no pending purchases, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connections.incrementAndGet();
        int code = setupResponseCode;
        connected = code == BillingResponseCode.OK;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(code, connected ? "" : "billing setup failed")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = products.get(product.zza());
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        BillingResult result = result();
        main.post(() -> responseListener.onProductDetailsResponse(result, connected ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        BillingResult result = result();
        main.post(() -> responseListener.onQueryPurchasesResponse(result, connected ? found : new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (!connected) {
            return result;
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (!payNext) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null));
            return result;
        }
        payNext = false;
        Purchase purchase = new Purchase(product, UUID.randomUUID().toString(), "GPA." + orders.incrementAndGet());
        owned.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(result, Collections.singletonList(purchase)));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        BillingResult result = result();
        if (connected) {
            Purchase found = null;
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(token)) {
                    found = purchase;
                }
            }
            if (found == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned: " + token);
            } else {
                owned.remove(found);
                consumed.add(token);
            }
        }
        BillingResult answer = result;
        main.post(() -> responseListener.onConsumeResponse(answer, token));
    }

    /** OK on a connected client, SERVICE_DISCONNECTED otherwise. */
    private BillingResult result() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "billing service not connected");
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
