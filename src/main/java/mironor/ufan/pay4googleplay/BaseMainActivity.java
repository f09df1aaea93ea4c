/*
 * Unity-facing activity that holds the billing entry points and turns results into Unity messages.
 * Here the entry methods OnInitHandle, OnRequstProduct and OnBuyProduct only store or log, and
 * IsIAPSupported reports false. The result helpers build maps, serialize them with Gson and send
 * them through SendUnityMessage to one fixed GameObject under J2U_ method names.
 */
package mironor.ufan.pay4googleplay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unity的Activity: C#调用的入口(OnInitHandle, RequstProducts, OnBuyProduct, RePurchase, IsIAPSupported),
 * 结果以 J2U_ 开头的方法名通过 UnitySendMessage 发回 Unity。 Billing itself is done by MainActivity.
 */
public class BaseMainActivity extends UnityPlayerActivity {
    private static final String TAG = "Pay4GooglePlay";
    // Unity 中接收消息的 GameObject
    private static final String UNITY_GAME_OBJECT = "Pay4GooglePlay";
    private final Gson gson = new Gson();
    /**
     * Only OnInitHandle assigns it here, so it stays null until that call.
     */
    protected String appPublicKey;

    //初始化支付
    protected void OnInitHandle(String appPublicKey) {
        this.appPublicKey = appPublicKey;
        PrintLog("OnInitHandle");
    }

    //Unity 请求商品数据: 一次性商品的id列表
    public void RequstProducts(String[] productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            // Every id is queried as an in-app (one-time) product. An empty array gives an empty
            // list, and OnRequstProduct still runs.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        }
        OnRequstProduct(products);
    }

    //查询商品数据
    protected void OnRequstProduct(List<QueryProductDetailsParams.Product> requesProductList) {
        PrintLog("OnRequstProduct: " + requesProductList.size());
    }

    //购买商品
    protected void OnBuyProduct(String productId, boolean isConsumable) {
        PrintLog("OnBuyProduct: " + productId + " consumable:" + isConsumable);
    }

    public boolean IsIAPSupported() {
        return false;
    }

    public Activity CurrentActivity() {
        return this;
    }

    public void PrintLog(String msg) {
        PrintLog(msg, false);
    }

    //isError 为 true 时按错误输出
    public void PrintLog(String msg, boolean isError) {
        if (isError) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    //发送到 Unity: 参数转为 json, null 为空字符串
    public void SendUnityMessage(String method, Object obj) {
        // A null obj sends an empty string instead of Gson's "null". A String argument is
        // JSON-encoded too, so RequestProductsFail("x") delivers the text with its quotes.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, obj == null ? "" : gson.toJson(obj));
    }

    //商品数据: 找到的商品和找不到的商品id
    protected void RecieveProductInfo(List<SkuItem> items, List<String> fails) {
        // Unity receives {"products":[...],"fails":[...]}, with each SkuItem serialized by Gson's
        // field rules.
        Map<String, Object> info = new HashMap<>();
        info.put("products", items);
        info.put("fails", fails);
        SendUnityMessage("J2U_RecieveProductInfo", info);
    }

    protected void RequestProductsFail(String message) {
        SendUnityMessage("J2U_RequestProductsFail", message);
    }

    protected void BuyComplete(String productId, Purchase purchase) {
        Map<String, Object> result = new HashMap<>();
        result.put("productId", productId);
        // Only the token and order id are taken from purchase. The productId sent is the one
        // passed in, not one read from the purchase.
        result.put("purchaseToken", purchase.getPurchaseToken());
        result.put("orderId", purchase.getOrderId());
        SendUnityMessage("J2U_BuyComplete", result);
    }

    protected void BuyFail(String productId, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("productId", productId);
        result.put("message", message);
        SendUnityMessage("J2U_BuyFail", result);
    }

    protected void BuyCancle(String productId) {
        // Sent as a bare JSON string, so Unity gets the id wrapped in quotes.
        SendUnityMessage("J2U_BuyCancle", productId);
    }
}
