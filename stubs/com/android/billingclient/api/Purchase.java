// Stand-in for Google Play Billing's Purchase: a paid purchase made by the store stand-in, with
// its token and order id; owned until consumed.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final String orderId;

    Purchase(ProductDetails product, String purchaseToken, String orderId) {
        this.productId = product.getProductId();
        this.productType = product.getProductType();
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
