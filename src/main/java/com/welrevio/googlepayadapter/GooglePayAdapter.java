/*
 * Implements Google Play billing for the core pay executor. Each operation opens its own
 * BillingClient through getBillingClient, runs one request once the connection is up, and ends
 * that connection in the request's callback. Products come from the google_pay_setting config,
 * keyed by productId. verifyConfigItems turns config items into ProductDetail objects carrying the
 * Play ProductDetails, which startPay later needs to launch the purchase flow. A purchase result
 * arrives through the client's PurchasesUpdatedListener and settles startPay's promise. An
 * already-owned item and verifyPayResult both recover the token by querying existing purchases,
 * while consumeProduct consumes by the order token.
 */
package com.welrevio.googlepayadapter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welrevio.core.SGException;
import com.welrevio.core.classs.IAP;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.SGConfigExecutor;
import com.welrevio.core.executor.SGPayExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGPromise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 {
 "module":"GooglePayAdapter",
 "configs":{
 "google_pay_setting":[
 {
 "name":"元宝10000",
 "productId":"gold.10000",
 "price":11.99,
 "itemType":"gold",
 "itemId":10,
 "amount":10000,
 "isSubscription":false
 },
 {
 "name":"元宝50000",
 "productId":"gold.50000",
 "price":55.99,
 "itemType":"gold",
 "itemId":10,
 "amount":50000,
 "isSubscription":false
 }
 ]
 }
 }

 **/

public class GooglePayAdapter extends SGModuleBase implements SGPayExecutor.Handle {
    private final static String TAG = "GooglePayAdapter";
    /**
     * Filled once in onInitModule. Items without a productId are skipped, and a repeated productId
     * keeps the last config entry.
     */
    private final Map<String, IAP.ConfigItem> productMap = new HashMap<>();

    @Override
    public void onInitModule() {
        IAP.ConfigItem[] items = SGConfigExecutor.getValue("google_pay_setting", IAP.ConfigItem[].class, new IAP.ConfigItem[0]);
        for (IAP.ConfigItem item : items) {
            if (item.productId != null) {
                productMap.put(item.productId, item);
            }
        }
        SGPayExecutor.registerHandle(this);
    }

    /**
     * Builds a fresh client on every call, using a no-op purchase listener when none is given. The
     * caller owns the returned client and must end its connection.
     */
    private SGPromise<BillingClient> getBillingClient(PurchasesUpdatedListener listener) {
        SGPromise<BillingClient> promise = new SGPromise<>();
        BillingClient billingClient = BillingClient.newBuilder(SGActivityExecutor.mainActivity())
                .setListener(listener!=null?listener:(result,list)->{})
                .enablePendingPurchases()
                .build();
        // Resolves only after setup reports OK, so callers can issue requests directly inside then
        // or thenPromise. Any other setup code rejects with that code and the debug message, and a
        // later disconnect is ignored.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                if(resultCode == BillingClient.BillingResponseCode.OK)
                    promise.resoleValue(billingClient);
                else{
                    String msg = "connection err:" + billingResult.getDebugMessage();
                    promise.rejectException(new SGException(resultCode, msg));
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        return promise;
    }

    /**
     * Queries owned purchases of the product's type (SUBS or INAPP) on a new client. It resolves
     * with the token and order id of the first purchase that lists this productId. A failed query
     * rejects with its response code, and the connection is ended after the callback in every
     * case.
     */
    private SGPromise<IAP.Receipt> getPurchaseToken(IAP.ProductDetail product)
    {
        SGPromise<IAP.Receipt> promise = new SGPromise<>();
        QueryPurchasesParams purchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(product.product.isSubscription?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP)
                .build();
        getBillingClient(null).then(client-> {
            client.queryPurchasesAsync(purchaseParams, (result, list)->{
                int resultCode = result.getResponseCode();
                if(resultCode == BillingClient.BillingResponseCode.OK)
                {
                    for(Purchase purchase: list)
                    {
                        if(purchase.getProducts().contains(product.product.productId)) {
                            IAP.Receipt ticket = new IAP.Receipt();
                            ticket.receipt = purchase.getPurchaseToken();
                            ticket.channelOrderId = purchase.getOrderId();
                            promise.resoleValue(ticket);
                            break;
                        }
                    }
                    promise.rejectException(new SGException("not find purchaseToken"));

                }else{
                    promise.rejectException(new SGException(resultCode,"queryPurchasesAsync err:"+result.getDebugMessage()));
                }
                client.endConnection();
            });
            return null;
        });
        return promise;
    }
    @Override
    public Map<String, IAP.ConfigItem> getConfigSetting() {
        // Returns the field itself, not a copy.
        return productMap;
    }

    @Override
    public SGPromise<IAP.ProductDetail[]> verifyConfigItems(IAP.ConfigItem[] items) {
        // itemMap links each queried id back to its config item; a repeated productId keeps the
        // last item.
        Map<String, IAP.ConfigItem> itemMap = new HashMap<>();
        List<QueryProductDetailsParams.Product> prodParam = new ArrayList<>();
        for (IAP.ConfigItem item : items) {
            itemMap.put(item.productId, item);
            prodParam.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item.productId).setProductType(item.isSubscription?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP).build());
        }
        return getBillingClient(null).thenPromise(client -> {
            SGPromise<IAP.ProductDetail[]> promise = new SGPromise<>();
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(prodParam).build();
            // The query runs asynchronously, and the promise returned below settles only from this
            // callback.
            client.queryProductDetailsAsync(productDetailsParams,(result, list) ->{
                int respCode = result.getResponseCode();
                if(respCode != BillingClient.BillingResponseCode.OK){
                    promise.rejectException(new SGException(respCode,result.getDebugMessage()));
                }else{
                    List<IAP.ProductDetail> detailList = new ArrayList<>();
                    for(int i=0;i<list.size();++i)
                    {
                        ProductDetails detail = list.get(i);
                        String productId = detail.getProductId();
                        // Details for ids outside the request are dropped, and ids Play does not
                        // return are simply absent, so the array can be shorter than items.
                        if(itemMap.containsKey(productId))
                        {
                            IAP.ProductDetail product = new IAP.ProductDetail();
                            product.detail = detail;
                            product.product = new IAP.Product(itemMap.get(productId));
                            product.product.title = detail.getTitle();
                            product.product.desc = detail.getDescription();
                            // Subscriptions have no one-time offer, so their price, currency and
                            // formatted price are not filled from Play here.
                            ProductDetails.OneTimePurchaseOfferDetails offerDetails = detail.getOneTimePurchaseOfferDetails();
                            if(offerDetails != null) {
                                // For example, 11990000 micros gives 11.99.
                                product.product.price = offerDetails.getPriceAmountMicros() / 1000000.0; // Price is in micro-units, convert to currency units
                                product.product.currencyCode = offerDetails.getPriceCurrencyCode();
                                product.product.formatPrice = offerDetails.getFormattedPrice();
                            }
                            detailList.add(product);
                        }
                    }
                    promise.resoleValue(detailList.toArray(new IAP.ProductDetail[0]));
                }
                client.endConnection();
            });
            return promise;
        });
    }

    @Override
    public SGPromise<IAP.Receipt> startPay(IAP.ProductDetail product, IAP.OrderEntity order) {

        SGPromise<IAP.Receipt> promise = new SGPromise<>();
        AtomicReference<BillingClient> atomClient = new AtomicReference<>();
        // The purchase listener is bound when the client is created, before the flow is launched.
        // It settles the same promise that the chain below returns.
        return getBillingClient((result,list)->{
            int resultCode = result.getResponseCode();
            // A successful update must contain a purchase for this productId; an OK result with no
            // matching purchase rejects with the OK code.
            if(resultCode == BillingClient.BillingResponseCode.OK && list!=null&&list.size()>0)
            {
                boolean findReceipt = false;
                for(Purchase purchase: list)
                {
                    if(purchase.getProducts().contains(product.product.productId)) {
                        IAP.Receipt ticket = new IAP.Receipt();
                        ticket.receipt = purchase.getPurchaseToken();
                        ticket.channelOrderId = purchase.getOrderId();
                        promise.resoleValue(ticket);
                        findReceipt = true;
                        break;
                    }
                }
                if(!findReceipt)
                {
                    promise.rejectException(new SGException(resultCode, "purchase not contain:"+product.product.productId));
                }

            }else if(resultCode == BillingClient.BillingResponseCode.USER_CANCELED){
                promise.rejectException(new SGException(resultCode,"user cancel"));

            }else if(resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
               // An owned item is resolved from the existing purchase through a separate client,
               // so ending this client below does not interrupt that lookup.
               getPurchaseToken(product).whenComplete((res,err)->{
                    if(err==null) promise.resoleValue(res);
                    else promise.rejectException(err);
                });
            }else{
                // Any other response code rejects with that code and Play's debug message.
                promise.rejectException(new SGException(resultCode, result.getDebugMessage()));
            }
            // atomClient is set before launchBillingFlow, which lets the listener end this
            // connection after each purchase update.
            BillingClient client = atomClient.get();
            if(client!=null) client.endConnection();
        }).thenPromise(client->{
            atomClient.set(client);
            // The cast requires product.detail to hold the ProductDetails set by
            // verifyConfigItems.
            ProductDetails productDetail = (ProductDetails) product.detail;
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail);
            if(product.product.isSubscription)
            {
                // Subscriptions use the first offer's token, or an empty token when there are no
                // offers.
                String offerToken = productDetail.getSubscriptionOfferDetails()!=null&&productDetail.getSubscriptionOfferDetails().size()>0?productDetail.getSubscriptionOfferDetails().get(0).getOfferToken():"";
                builder.setOfferToken(offerToken);
            }
            productDetailsParamsList.add(builder.build());

            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            client.launchBillingFlow(SGActivityExecutor.mainActivity(), flowParams);
            // Returning the listener's promise makes startPay settle only when the purchase update
            // arrives.
            return promise;
        });
    }

    @Override
    public SGPromise<IAP.Receipt> verifyPayResult(IAP.ProductDetail product, IAP.OrderEntity order) {
        // Re-reads the existing purchase for the product; the order is not used.
        return getPurchaseToken(product);
    }

    @Override
    public SGPromise<Void> consumeProduct(IAP.ProductDetail product, IAP.OrderValidateEntity order) {
        // Consumes by the token stored on the validated order. The consume result and the ending
        // of the connection are handled only inside this chain.
        getBillingClient(null).thenPromise(client-> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(order.token).build();
            SGPromise<Void> promise = new SGPromise<>();
            client.consumeAsync(consumeParams,(result, purchaseToken)->{
                int resultCode = result.getResponseCode();
                if(resultCode == BillingClient.BillingResponseCode.OK)
                    promise.resoleValue(null );
                else{
                    String msg = result.getDebugMessage();
                    promise.rejectException(new SGException(resultCode, msg));
                }
                client.endConnection();
            });
            return promise;
        });
        // The caller gets an already-resolved promise, independent of the consume outcome.
        return SGPromise.resolve(null);
    }

    @Override
    public String moduleName() {
        return "google";
    }
}
