/*
 * Connects a Play Billing client when the base class initializes, loads product details for a
 * requested id list, runs a purchase for one loaded product and reports every outcome through
 * base-class callbacks. OnInitHandle starts the connection, and onBillingSetupFinished, on OK,
 * sends "J2U_RequstProducts" to Unity. OnRequstProduct then fills skuDetailsLiveDataMap through
 * RecieveProducts. OnBuyProduct needs that map entry: it records buyProductId and isConsumable and
 * launches the flow, whose result goes through onPurchasesUpdated to FlowFinish and, for
 * consumables, HandlePurchase. buyProductId is the shared marker of a purchase in progress and is
 * cleared before a cancel, failure or success is reported.
 */
package mironor.ufan.pay4googleplay;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseMainActivity  implements PurchasesUpdatedListener, BillingClientStateListener {
    //重连延迟的起始和最大值
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * With the doubling in RetryBillingServiceConnectionWithExponentialBackoff, the waits run
     * 1000, 2000, 4000 … 256000 ms, and from the tenth retry on every wait is capped at 300000 ms.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 300000L; //5分钟
    /**
     * Static and bound to the main looper, so posted reconnect attempts run on the UI thread and
     * all instances share one handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    /**
     * The list passed to the latest OnRequstProduct call; RecieveProducts iterates it, so a newer
     * request made before an older response arrives replaces what that response is matched
     * against.
     */
    private List<QueryProductDetailsParams.Product> cacheRequestList;
    /**
     * Keyed by the id exactly as requested, not as returned; entries are overwritten on re-query
     * and never removed.
     */
    private final Map<String, ProductDetails> skuDetailsLiveDataMap = new HashMap<>();
    /**
     * True only between an OK setup result and the next disconnect; IsIAPSupported returns it.
     */
    private boolean billingSetupComplete = false;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Non-null while a purchase started by OnBuyProduct awaits its result; FlowFinish acts only
     * when it is set.
     */
    private String buyProductId;
    /**
     * Chooses whether a successful purchase is consumed before BuyComplete or reported directly.
     */
    private boolean isConsumable;


    @Override
    protected void OnInitHandle(String appPublicKey) {
        super.OnInitHandle(appPublicKey);
        // Stops startup while the placeholder key text is still present.
        if (appPublicKey != null && appPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        // Registers this object as the PurchasesUpdatedListener, so launchBillingFlow results
        // arrive in onPurchasesUpdated; the library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(CurrentActivity()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

        PrintLog("Google Play IAP 初始化回调");

    }

    private void RetryBillingServiceConnectionWithExponentialBackoff() {
        PrintLog( "RetryBillingServiceConnectionWithExponentialBackoff: ", false);
        // Schedules the attempt with the current delay, then doubles the delay for the next one;
        // only an OK setup resets it.
        handler.postDelayed(() -> billingClient.startConnection(MainActivity.this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    //查询商品数据
    @Override
    protected void OnRequstProduct(List<QueryProductDetailsParams.Product> requesProductList) {
        super.OnRequstProduct(requesProductList);

        // Cached before the async query so the callback can match results against the requested
        // order.
        cacheRequestList = requesProductList;
        //创建数据限定件
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(requesProductList).build();

        PrintLog("RequstProduct数据传输开始 ：传输数量 : " + requesProductList.size());

        //获取展示数据
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                PrintLog("onSkuDetailsResponse:" + billingResult + " code:" +  (GetResponseText(responseCode)) + "  skuDetailsList size: " + skuDetailsList.size());

                // An OK result with an empty list calls neither RecieveProducts nor
                // RequestProductsFail.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        RecieveProducts(skuDetailsList);
                    }
                } else {
                    RequestProductsFail("Failed to query inventory: " + billingResult.getDebugMessage());
                    PrintLog("Failed to query inventory: " + billingResult.getDebugMessage());
                }

            }
        });
    }

    /**
     * For each requested id, searches the returned list case-insensitively; e.g. request ["a","b"]
     * with result ["A"] gives one item with productId "a" and fails ["b"]. Blank ids land in
     * neither list.
     */
    private void RecieveProducts(List<ProductDetails> skuDetailsList) {
        List<SkuItem> items = new ArrayList<>();
        List<String> fails = new ArrayList<>();
        PrintLog("cacheRequestList lenth:" + cacheRequestList.size() + "   skuDetailsList :" + skuDetailsList.size());
        String productId;
        ProductDetails skuDetails;

        //根据请求参数（这里要求 一个都不能少）遍历result查找是否有对应的产品信息
        for (int i = 0, len = cacheRequestList.size(); i < len; i++) {
            productId = cacheRequestList.get(i).zza();
            PrintLog("cacheRequestList productId: " + productId);

            if (TextUtils.isEmpty(productId)) {
                continue;
            }

            skuDetails = null;
            //从返回结果中查找该商品是否有对应的数据
            for (ProductDetails resultDetails : skuDetailsList) {
                PrintLog("cacheRequestList skuDetails: " + resultDetails.getProductId() + " equal " +  productId + "  " + (productId.equalsIgnoreCase(resultDetails.getProductId())));

                if (resultDetails.getProductId().equalsIgnoreCase(productId)) {
                    skuDetails = resultDetails;
                    break;
                }
            }
            //这里判断 是否有商品信息
            if (skuDetails == null) {
                //该产品找不到对应信息
                PrintLog("未找到该产品信息:" + productId);
                fails.add(productId);
            } else {
                //更新商品缓存
                skuDetailsLiveDataMap.put(productId, skuDetails);

                //实际使用的商品价格
                String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                //角标 将服务器返回的商品包装成类用于依照游戏内商品列表对应到游戏服务器列表
                SkuItem skuItem = new SkuItem();
                skuItem.productId = productId;
                skuItem.title = skuDetails.getTitle();
                skuItem.desc = skuDetails.getDescription();
                skuItem.price = price;
                // price and formatPrice both hold the same formatted string.
                skuItem.formatPrice = price;
                skuItem.skuType = skuDetails.getProductType();
                // Only one-time products get a currency code; other types leave priceCurrencyCode
                // null.
                if(skuItem.skuType.equalsIgnoreCase(BillingClient.ProductType.INAPP)){
                    //一次性商品可以这样子获取code，订阅商品数据下并不在这里
                    skuItem.priceCurrencyCode = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
                items.add(skuItem);
            }
        }
        RecieveProductInfo(items, fails);
    }

    @Override
    public boolean IsIAPSupported() {
        return billingSetupComplete;
    }

    //---- 充值入口
    @Override
    protected void OnBuyProduct(String productId, boolean isConsumable) {
        super.OnBuyProduct(productId,isConsumable);

        // Map lookup is case-sensitive, so the id must match the spelling used in OnRequstProduct.
        ProductDetails skuDetails = skuDetailsLiveDataMap.get(productId);
        if (skuDetails == null) {
            BuyFail(productId, "Can not find SkuDetails:" + productId);
            PrintLog("未请求商品数据，请先请求:" + productId);
            return;
        }
        //缓存当前购买的商品id
        this.buyProductId = productId;
        this.isConsumable = isConsumable;

        //创建数据结构
        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        //然后再赋值
        BillingFlowParams.ProductDetailsParams.Builder sProductDetailsParams  = BillingFlowParams.ProductDetailsParams.newBuilder();
        //美美的输入
        sProductDetailsParams.setProductDetails(skuDetails);

        //美美的输出
        products.add(sProductDetailsParams.build());

        //创建创建订单数据
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(products).build();

        //创建订单兵启动购买流程
        billingClient.launchBillingFlow(CurrentActivity(), billingFlowParams);

    }

    @Override
    public void onBillingServiceDisconnected() {
        PrintLog("onBillingServiceDisconnected");
        // Marks billing unavailable and schedules a reconnect with the current backoff delay.
        billingSetupComplete = false;
        RetryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Resets the backoff so a later disconnect starts again at 1000 ms.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;

                PrintLog("onBillingSetupFinished: " + debugMessage + "(" + GetResponseText(responseCode) + ")", false);
                // Signals Unity that the client is ready, prompting the product request.
                SendUnityMessage("J2U_RequstProducts", null);
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            // No retry for these codes, so billingSetupComplete stays false until a new connection
            // is started elsewhere.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                PrintLog("Billing Service Unavailable:" + debugMessage, true);
                break;

            default:
                // Any other code, such as NETWORK_ERROR or SERVICE_DISCONNECTED, schedules another
                // attempt.
                RetryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        PrintLog("BillingResult [" + (GetResponseText(responseCode)) + "]: " + billingResult.getDebugMessage());

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            // An already-owned item takes the success path, so FlowFinish still looks for a
            // PURCHASED entry in the list.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                //1.充值成功
                //2.购买过该商品了
                FlowFinish(true, null, list);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                //订单取消
                String cancleProdcutId = this.buyProductId;
                this.buyProductId = null;
                BuyCancle(cancleProdcutId);
                break;
            default:
                FlowFinish(false, billingResult.getDebugMessage(), list);
                break;
        }
    }
    /**
     * Success scans the purchases for one whose product matches buyProductId case-insensitively
     * and whose state is PURCHASED; consumables need that token and are consumed, other products
     * go straight to BuyComplete. Failure is reported only when a buy is pending.
     */
    private void FlowFinish(Boolean sucess, String reason, List<Purchase> list) {
        PrintLog("FlowFinish：" + sucess + "  " + reason);

        if (sucess) {
            String notifyProductId = this.buyProductId;
            if (notifyProductId != null) {

                // Cleared before any report so one purchase produces one callback.
                this.buyProductId = null;

                Purchase purchase = null;
                String purchaseToken = null;
                String validProductId = null;

                for (Purchase p : list) {
                    for (String productId : p.getProducts()) {
                        if (productId.equalsIgnoreCase(notifyProductId) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchaseToken = p.getPurchaseToken();
                            purchase = p;
                            validProductId = productId;
                            break;
                        } else {
                            if (purchaseToken != null) {
                                break;
                            }
                        }
                    }

                }

                if (this.isConsumable) {
                    if (purchaseToken == null) {
                        CallBackBuyFail("unknown purchaseToken:" + notifyProductId);
                    } else {
                        HandlePurchase(purchase, validProductId);
                    }
                } else {
                    // purchase is null here when no PURCHASED match was found.
                    BuyComplete(notifyProductId, purchase);
                }
            }
        } else {
            if (this.buyProductId != null) {
                CallBackBuyFail(reason);
            }
        }
    }
    /**
     * Consumes by token; OK leads to BuyComplete with the given id, any other code to
     * CallBackBuyFail with the debug message.
     */
    public void HandlePurchase(Purchase purchase, String productId) {
        String purchaseToken = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                BuyComplete(productId, purchase);
            }else {
                CallBackBuyFail(billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Queries owned one-time purchases and consumes each one whatever its state; a purchase
     * listing several products is consumed once per product with the same token.
     */
    public void RePurchase() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        for (String productId : purchase.getProducts()) {
                            HandlePurchase(purchase, productId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads and clears the pending id, then reports the failure against it.
     */
    private void CallBackBuyFail(String message) {
        String buyProductId = this.buyProductId;
        this.buyProductId = null;
        this.BuyFail(buyProductId, message);
        PrintLog("Error purchasing: " + message);
    }
    /**
     * Codes not listed map to "UnKnown".
     */
    private String GetResponseText(int responseCode)   {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            default:
                break;
        }
        return "UnKnown";
    }

}
