/*
 * Runs the in-app purchase flow as a singleton: it creates an order on the server, has the channel
 * Handle take payment, then has the server validate the receipt. The chain is startPayHandle, then
 * checkVerifingPayResult, then checkVerifingOrders. Each stage reports to the caller's Listener
 * and to every registered Listener. Two lists, restored from storage at construction and rewritten
 * on every add or remove, hold orders awaiting payment and orders awaiting validation, so the
 * static checkVerifingOrders can resume them later. payingOrderIdSet holds the ids of orders with
 * a chain in progress, so the same order is not resumed twice.
 */
package com.welrevio.core.executor;

import com.welrevio.core.SGError;
import com.welrevio.core.SGException;
import com.welrevio.core.classs.IAP;
import com.welrevio.core.executor.base.GetItemParam;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGHttp;
import com.welrevio.core.tools.SGHttpRequest;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;
import com.welrevio.core.tools.SGTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicReference;

public class SGPayExecutor extends SGBaseExecutor<SGPayExecutor.Handle> {

    private static final String TAG = "SGPayExecutor";

    /**
     * Created when the class initialises, so the stored order lists are loaded before any static
     * method runs.
     */
    private static final SGPayExecutor instance = new SGPayExecutor();

    /**
     * Read on every request, so create_order and purchase_order always use the URL the config
     * executor currently returns.
     */
    private static String serverUrl(){
        return SGConfigExecutor.getOpenServerUrl();
    }

    // 已创建 还未付款 (记录 到磁盘缓存)
    private final List<IAP.OrderEntity> watingPayEntitys = new ArrayList<>();
    // 已付款 完事还未验证终端状态 还未通知
    private final List<IAP.OrderValidateEntity> watingValidateEntitys = new ArrayList<>();

    /**
     * A registry of global Listeners, kept apart from the Handle registry this class itself is;
     * every callback goes to all of them as well as to the per-call listener.
     */
    private final SGBaseExecutor<SGPayExecutor.Listener> listenerExecutor = new SGBaseExecutor<>();

    /**
     * Holds the order ids that a running chain owns. The static checkVerifingOrders skips any id
     * found here. Ids are added on order creation and pay success, and removed on pay failure and
     * on either validation outcome.
     */
    private final Set<String> payingOrderIdSet = new ConcurrentSkipListSet<>();

    /**
     * Each list is restored from its storage key, with an empty array as the default when nothing
     * is stored.
     */
    private SGPayExecutor() {
        watingPayEntitys.addAll(Arrays.asList(SGStorageExecutor.getStorageValue("iap_wating_pay_entitys", IAP.OrderEntity[].class, new IAP.OrderEntity[]{})));
        watingValidateEntitys.addAll(Arrays.asList(SGStorageExecutor.getStorageValue("iap_wating_validate_entitys", IAP.OrderValidateEntity[].class, new IAP.OrderValidateEntity[]{})));
    }

    /**
     * Rewrites both lists in full under their storage keys; every caller holds the instance lock.
     */
    private void saveRecord(){
        SGStorageExecutor.setStorageValue("iap_wating_pay_entitys",this.watingPayEntitys);
        SGStorageExecutor.setStorageValue("iap_wating_validate_entitys",this.watingValidateEntitys);
    }

    /**
     * Entities with a null orderId are ignored because removal matches on orderId. There is no
     * duplicate check: adding the same id twice keeps both, and removeOrderEntity drops only the
     * first.
     */
    private void addOrderEntity(IAP.OrderEntity orderEntity){
        if (orderEntity == null) return;
        if (orderEntity.orderId == null) return;
        synchronized (this){
            watingPayEntitys.add(orderEntity.mutableCopy());
            saveRecord();
        }
    }

    /**
     * Removes only the first entry whose orderId equals the given one, and persists only if
     * something was removed.
     */
    private void removeOrderEntity( IAP.OrderEntity orderEntity){
        if (orderEntity == null) return;
        if (orderEntity.orderId == null) return;
        synchronized (this){
            for (int i = 0; i < watingPayEntitys.size(); i++) {
                if (watingPayEntitys.get(i).orderId.equals(orderEntity.orderId)){
                    watingPayEntitys.remove(i);
                    saveRecord();
                    break;
                }
            }
        }
    }

    /**
     * Same rules as addOrderEntity, but for the list of orders waiting for validation.
     */
    private void addOrderValidateEntity(IAP.OrderValidateEntity orderValidateEntity){
        if (orderValidateEntity == null) return;
        if (orderValidateEntity.orderId == null) return;
        synchronized (this){
            watingValidateEntitys.add(orderValidateEntity.mutableCopy());
            saveRecord();
        }
    }

    /**
     * Same matching as removeOrderEntity; a second entry with the same orderId would stay.
     */
    private void removeOrderValidateEntity( IAP.OrderValidateEntity orderValidateEntity){
        if (orderValidateEntity == null) return;
        if (orderValidateEntity.orderId == null) return;
        synchronized (this){
            for (int i = 0; i < watingValidateEntitys.size(); i++) {
                if (watingValidateEntitys.get(i).orderId.equals(orderValidateEntity.orderId)){
                    watingValidateEntitys.remove(i);
                    saveRecord();
                    break;
                }
            }
        }
    }


    /// // ============= begin 支付相关 ================

    private SGPromise<IAP.ProductDetail[]> verifyProductIdsHandle(String channel, Set<String> set){
        // Looks up the Handle for the channel synchronously; an unknown channel gives a rejected
        // promise, not an exception.
        Handle item = getItem(new GetItemParam(channel));
        if (item == null) return SGPromise.reject(new SGException("not support channel:"+channel));

        Map<String, IAP.ConfigItem> configSetting = item.getConfigSetting();
        if (configSetting == null || configSetting.values().isEmpty()) return SGPromise.reject(new SGException("configSetting size == 0"));

        Map<String, IAP.ConfigItem> setting = new HashMap<>();
        // An empty set means all configured products, and the set is filled in place with every
        // config key. verifyProductIds relies on this: with keys {a,b,c} and details returned for
        // a and b, its invalidProductIds becomes [c].
        if (set.isEmpty()){ // 查全部词库里面的
            set.addAll(configSetting.keySet());
        }else { // 属于词库里面的
            for (String s : set) {
                if (configSetting.containsKey(s)){
                    setting.put(s, configSetting.get(s));
                }
            }
            // Unknown ids are dropped here, so asking for {a,x} against keys {a,b} only checks a.
            configSetting = setting;
        }
        // Reached when none of the requested ids is configured; the channel is not asked at all.
        if (configSetting.values().isEmpty()) return SGPromise.resolve(new IAP.ProductDetail[]{});

        return item.verifyConfigItems(configSetting.values().toArray(new IAP.ConfigItem[]{}));
    }

    /**
     * Resolves only if the channel returns exactly one detail and its productId equals the one
     * asked for; otherwise it fails with "verifyProductIdDetail err".
     */
    private SGPromise<IAP.ProductDetail> verifyProductIdDetail(String channel, String productId){
        Set<String> productIds = new HashSet<>();
        productIds.add(productId);
        return verifyProductIdsHandle(channel, productIds).then(details -> {
            if (details == null || details.length != 1) throw new SGException("verifyProductIdDetail err");
            if (!details[0].product.productId.equals(productId)) throw new SGException("verifyProductIdDetail err");
            return details[0];
        });
    }

    /**
     * Resolves the channel Handle, checks the product, lets the Handle run preparePay, then
     * creates the order on the server. The creation result is reported. The order is then recorded
     * and payment starts, with the checked detail passed on so that checkVerifingPayResult calls
     * startPay.
     */
    private void startPayHandle(IAP.BuyRequest request, Listener listener){
        AtomicReference<Handle> handleReference = new AtomicReference<>();
        AtomicReference<IAP.ProductDetail> productDetailReference = new AtomicReference<>();
        getItemAsync(new GetItemParam(request.channel))
                .thenPromise(handle -> {
                    // Changes the copy made in startPay, so the order record, the server body and
                    // later lookups all use the resolved channel name.
                    request.channel = handle.moduleName(); // 更新为具体的 渠道ID
                    handleReference.set(handle);
                    return verifyProductIdDetail(request.channel, request.productId).thenPromise(handle::preparePay);
                })
                .thenPromise(detail -> {
                    productDetailReference.set(detail);
                    // The detail passed here is the one preparePay returned; createOrderNetwork
                    // also writes the server's signature into it before payment starts.
                    return createOrderNetwork(request, detail);
                })
                .whenComplete((o, throwable) -> {
                    if (throwable != null){
                        IAP.OrderFailEntity orderFailEntity = new IAP.OrderFailEntity();
                        orderFailEntity.channel = request.channel;
                        orderFailEntity.productId = request.productId;
                        orderFailEntity.extras = request.extras;
                        // throwable.code is copied into the fail entity so that listeners get the
                        // code of whichever step failed.
                        orderFailEntity.code = throwable.code;
                        orderFailEntity.errMsg = throwable.getMessage();
                        onCreateOrderFail(listener, orderFailEntity);
                    }else {
                        onCreateOrderSuccess(listener, o);
                    }
                })
                .then(orderEntity ->{  // 构建成功才继续
                    // The order is recorded before payment starts, so an interrupted payment can
                    // be resumed from storage.
                    addOrderEntity(orderEntity); //  添加到本地记录
                    checkVerifingPayResult(request, productDetailReference.get(), orderEntity, listener);
                    return null;
                });
    }

    /**
     * A non-null productDetail marks a fresh purchase, which is sent to Handle.startPay. A null
     * one marks an order resumed from storage, which is sent to Handle.verifyPayResult. On success
     * the receipt becomes an OrderValidateEntity that is recorded and passed on to validation.
     */
    private void checkVerifingPayResult(IAP.VerifyRequest verifyRequest, IAP.ProductDetail productDetail, IAP.OrderEntity orderEntity, Listener listener){
        AtomicReference<Handle> handleReference = new AtomicReference<>();
        AtomicReference<IAP.ProductDetail> productDetailReference = new AtomicReference<>();
        getItemAsync(new GetItemParam(orderEntity.channel))
                .thenPromise(handle -> {
                    handleReference.set(handle);
                    if (productDetail != null){
                        return SGPromise.resolve(productDetail);
                    }
                    return verifyProductIdDetail(orderEntity.channel, orderEntity.productId);
                }).thenPromise(detail -> {
                    productDetailReference.set(detail);
                    if (productDetail != null){
                        return handleReference.get().startPay(detail, orderEntity);
                    }
                    return handleReference.get().verifyPayResult(detail, orderEntity);
                }).then(receipt -> {
                    // 根据复原 矫正 数据机构
                    IAP.OrderValidateEntity orderValidateEntity = new IAP.OrderValidateEntity(orderEntity, receipt);
                    // Price and currency come from the product detail used for this payment, not
                    // from the stored order.
                    orderValidateEntity.price = productDetailReference.get().product.price;
                    orderValidateEntity.currencyCode = productDetailReference.get().product.currencyCode;
                    return orderValidateEntity;
                })
                .whenComplete((orderValidateEntity, throwable) -> {
                    // The pending-pay record is dropped on failure too, so a failed payment is not
                    // retried by a later checkVerifingOrders call.
                    removeOrderEntity(orderEntity);  //  先移除记录
                    if (throwable != null){
                        onOrderPayFail(listener, orderEntity, throwable.getError());
                    }else {
                        onOrderPaySuccess(listener, orderValidateEntity.mutableCopy());
                    }
                }).then(orderValidateEntity -> {
                    // The entity is recorded for validation before the server call, so a pending
                    // or interrupted validation can be resumed later.
                    addOrderValidateEntity(orderValidateEntity);
                    checkVerifingOrders(verifyRequest, productDetailReference.get(), orderValidateEntity, listener);
                    return null;
                });
    }

    /**
     * Gets the detail, unless the caller already has it, and lets the Handle consume the product;
     * a consume error becomes a null value and never stops the chain. It then asks the server to
     * validate. Only a success or an explicit "failed" state removes the validation record.
     */
    private void checkVerifingOrders(IAP.VerifyRequest verifyRequest, IAP.ProductDetail productDetail, IAP.OrderValidateEntity orderValidateEntity, Listener listener){
        AtomicReference<Handle> handleReference = new AtomicReference<>();

        getItemAsync(new GetItemParam(orderValidateEntity.channel))
                .thenPromise(handle -> {
                    handleReference.set(handle);
                    if (productDetail != null){
                        return SGPromise.resolve(productDetail);
                    }
                    return verifyProductIdDetail(orderValidateEntity.channel, orderValidateEntity.productId);
                }).thenPromise(detail -> handleReference.get().consumeProduct(detail, orderValidateEntity)
                        .recover(throwable -> null))
                .thenPromise(aVoid -> validateOrderNetWork(verifyRequest, orderValidateEntity))
                .whenComplete((o, throwable) -> {
                    if (throwable != null){
                        // This message is produced only by validateOrderNetWork for state
                        // "failed". Pending states, network errors and consume-unrelated failures
                        // keep the record so the order can be checked again.
                        if (throwable.getMessage() != null && throwable.getMessage().equals("validate state: failed")){
                            removeOrderValidateEntity(orderValidateEntity);  //  移除记录
                        }
                        onOrderValidateFail(listener, orderValidateEntity, throwable.getError());
                    }else {
                        removeOrderValidateEntity(orderValidateEntity);  //  移除记录
                        onOrderValidateSuccess(listener, orderValidateEntity);
                    }
                });

    }

    /**
     * Posts the order fields to /create_order and requires an order_id in the reply. The resulting
     * OrderEntity takes its price and currency from the product detail, and its channel, product
     * and extras from the request.
     */
    private SGPromise<IAP.OrderEntity> createOrderNetwork(IAP.BuyRequest request, IAP.ProductDetail productDetail){
        Map<String, Object> body = new HashMap<>();
        body.put("uid", request.uid);
        body.put("appid", SGConfigExecutor.getSGAppid());
        body.put("channel", request.channel);
        body.put("product_id", request.productId);
        body.put("role_id", request.roleId);
        body.put("extras", request.extras);              // 透传
        // The additional value from the channel's product detail goes to the server for checking.
        body.put("additional", productDetail.additional);   // 透传用的 用来校验

        return SGHttp.post_promise(new SGHttpRequest.Builder<Map>().url(serverUrl()+"/create_order").body(SGTools.serializeObject(body)).respone(Map.class).build())
                .then(resultMap -> {
                    String orderId = SGTools.getMapString(resultMap,"order_id");
                    if (orderId == null) throw new SGException("orderId == null");
                    // Mutates the shared product detail, so the signature the server returns
                    // reaches Handle.startPay later in the chain.
                    productDetail.sign = SGTools.getMapString(resultMap,"additional");
                    double expire_at = SGTools.getMapValue(resultMap,"expire_at", Double.class);
                    IAP.OrderEntity entity = new IAP.OrderEntity();
                    entity.channel = request.channel;
                    entity.productId = request.productId;
                    entity.price = productDetail.product.price;
                    entity.currencyCode = productDetail.product.currencyCode;
                    entity.orderId = orderId;
                    // The server's fractional timestamp is floored to a long, for example 1500.9
                    // becomes 1500.
                    entity.expire_at = (long)Math.floor(expire_at); // 订单过期时间戳 长整型
                    entity.extras = request.extras; // 透传
                    return entity;
                });
    }

    /**
     * Handles are found by channel through the base executor's getItem and getItemAsync.
     */
    public static void registerHandle(Handle handle){ instance.register(handle); }
    public static void removeHandle( Handle handle){ instance.unRegister(handle); }

    /**
     *   =============  支付结果回调  ==============
     */
    public interface Listener extends Priority {

        /// === begin 创建订单
        /**
         * 创建订单成功之后的回调
         * @param entity 支付实体
         */
        default void onCreateOrderSuccess( IAP.OrderEntity entity){}

        /**
         * 创建失败失败之后的回调
         * @param entity 创建订单失败实体
         */
        default void onCreateOrderFail( IAP.OrderFailEntity entity){}

        /// === begin  订单支付 (达到需要的物品效果 之前都是 订单支付
        /**
         * 订单支付成功之后的回调
         * @param entity 支付实体
         */
        default void onOrderPaySuccess( IAP.OrderValidateEntity entity){}  // 其他客户端处理

        /**
         * 订单支付失败的回调   支付失败 !!!!!
         * @param entity  支付实体
         * @param error 失败回调
         */
        default void onOrderPayFail( IAP.OrderEntity entity, SGError error){}   // 其他客户端处理

        /// === begin  订单终端验证
        /**
         * 订单终端验证成功之后的回调
         * @param entity 支付实体
         */
        default void onOrderValidateSuccess( IAP.OrderValidateEntity entity){}

        /**
         * 订单终端失败之后的回调
         * @param entity 支付实体
         * @param error 失败回调
         */
        default void onOrderValidateFail( IAP.OrderValidateEntity entity, SGError error){}
    }

    /**
     * Each Handle serves one payment channel. Its calls come in this order: getConfigSetting and
     * verifyConfigItems, then preparePay, then startPay or verifyPayResult, then consumeProduct.
     */
    public interface Handle extends Priority {

        /**
         * 获取商品配置信息
         * @return 商品配置信息
         */
        Map<String, IAP.ConfigItem> getConfigSetting();

        /**
         * 验证商品列表是否有效
         * @param items 需要验证的商品列表
         * @return 有效商品列表
         */
        SGPromise<IAP.ProductDetail[]> verifyConfigItems(IAP.ConfigItem[] items);

        /**
         * 支付发起预定
         * @param productDetail 商品详情
         * @return 预定结果
         */
        default SGPromise<IAP.ProductDetail> preparePay(IAP.ProductDetail productDetail){
            // Passing the detail through unchanged means order creation uses the verified detail
            // as is.
            return SGPromise.resolve(productDetail);
        }

        /**
         * 启动支付
         * @param productDetail 商品详情
         * @param orderEntity 订单实体
         */
        SGPromise<IAP.Receipt> startPay(IAP.ProductDetail productDetail, IAP.OrderEntity orderEntity);

        /**
         * 消耗商品
         * @param productDetail 商品详情
         * @param orderValidateEntity 订单验证实体
         */

        default SGPromise<Void> consumeProduct(IAP.ProductDetail productDetail, IAP.OrderValidateEntity orderValidateEntity){
            // Resolving with null lets the chain go straight on to server validation.
            return SGPromise.resolve(null);
        }

        /**
         * 异步支付发起后验证结果 （成功后 也可以选择  返回 null）
         * @param productDetail 商品详情
         * @param orderEntity 订单实体
         * @return 支付凭证
         */
        default SGPromise<IAP.Receipt> verifyPayResult(IAP.ProductDetail productDetail, IAP.OrderEntity orderEntity){
            // Rejecting here makes every order resumed from storage on such a channel fail
            // payment, and the failure removes its pending-pay record.
            return SGPromise.reject(new SGException("item no support verifyPayResult"));
        }

    }

    /**
     * Listeners added here get every purchase callback for every order, including orders resumed
     * without a per-call listener.
     */
    public static void registerListener(Listener listener){ instance.listenerExecutor.register(listener); }
    public static void removeListener(Listener listener){ instance.listenerExecutor.unRegister(listener); }

    /**
     * 从渠道获取商品详情 ,如果传入的商品列表为空则返回所有商品
     * @param request 验证请求
     * @return 库存中物品列表
     */
    public static SGPromise<IAP.ValidateProductResult> verifyProductIds(IAP.ValidateRequest request){
        // A null productIds array is treated like an empty one, meaning all configured products.
        // Ids returned by the channel are removed from the set, so whatever remains, including ids
        // not in the config, is reported as invalid.
        Set<String> productIds = new HashSet<>();
        if (request.productIds != null){
            productIds.addAll(Arrays.asList(request.productIds));
        }
        return instance.verifyProductIdsHandle(request.channel, productIds).then(productDetails -> {
            List<IAP.Product> products = new ArrayList<>();
            for (IAP.ProductDetail productDetail : productDetails) {
                productIds.remove(productDetail.product.productId);
                products.add(productDetail.product);
            }
            IAP.ValidateProductResult result = new IAP.ValidateProductResult();
            result.effectiveProducts = products.toArray(new IAP.Product[]{});
            result.invalidProductIds = productIds.toArray(new String[]{});
            return result;
        });
    }

    /**
     * 开始创建订单 买单操作
     * @param request 买单请求
     * @param listener 回调监听
     */
    public static void startPay(IAP.BuyRequest request, Listener listener){
        // The request is copied because startPayHandle overwrites its channel.
        IAP.BuyRequest copy = request.mutableCopy();
        instance.startPayHandle(copy, listener);
    }

    /**
     * 检查等待验证订单
     * @param verifyRequest 验证请求
     * @param set 需要验证的订单列表 验证全部 传入为空
     * @param listener 回调监听
     */
    public static void checkVerifingOrders( IAP.VerifyRequest verifyRequest, IAP.OrderValidateEntity[] set, Listener listener){
        // Holds the same lock as the record add and remove methods, so the lists cannot change in
        // another thread during the loops. Each order that is started is marked busy at once, so a
        // repeated call does not start it again.
        synchronized (instance){
            // When entities are given, only those are validated and the stored lists are not
            // touched; they go to validation even if they are not in the stored list.
            if (set != null && set.length > 0){
                for (IAP.OrderValidateEntity orderValidateEntity : set) {
                    if (instance.payingOrderIdSet.contains(orderValidateEntity.orderId)) continue;
                    instance.payingOrderIdSet.add(orderValidateEntity.orderId);
                    instance.checkVerifingOrders(verifyRequest, null, orderValidateEntity, listener);
                }
                return;
            }
            ///
            for (IAP.OrderEntity watingPayEntity : instance.watingPayEntitys) {
                // Resumed pay orders get a null product detail, which makes checkVerifingPayResult
                // call verifyPayResult instead of startPay.
                if (instance.payingOrderIdSet.contains(watingPayEntity.orderId)) continue;
                instance.payingOrderIdSet.add(watingPayEntity.orderId);
                instance.checkVerifingPayResult(verifyRequest, null, watingPayEntity, listener);
            }

            ///
            for (IAP.OrderValidateEntity watingValidateEntity : instance.watingValidateEntitys) {
                if (instance.payingOrderIdSet.contains(watingValidateEntity.orderId)) continue;
                instance.payingOrderIdSet.add(watingValidateEntity.orderId);
                instance.checkVerifingOrders(verifyRequest, null, watingValidateEntity, listener);
            }
        }
    }


    /// // ============= end 支付相关 ================



    /// ==========  网络请求部分 =================


    private SGPromise<Map<String, Object>> getAdditionalMap(IAP.OrderValidateEntity orderValidateEntity){
        // Builds the attribution map that goes into the purchase_order body. For the "google"
        // channel it waits for the Google ad id and uses "" if that fails; every other channel
        // gets "".
        return SGPromise.resolve(null)
                .thenPromise(o -> {
                    if (orderValidateEntity.channel.equals("google")){
                        return SGAdjustExecutor.getGoogleAdId().recover(throwable -> "");
                    }
                    return SGPromise.resolve("");
                }).then(s -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("source_adid", s); // 来源 adid
                    map.put("adid", SGAdjustExecutor.getAdid());
                    SGLog.info(TAG, SGTools.serializeObject(map));
                    return map;
                });
    }


    // 服务端验证
    private SGPromise<IAP.OrderValidateEntity> validateOrderNetWork(IAP.VerifyRequest verifyRequest, IAP.OrderValidateEntity orderValidateEntity){
        // The extra attribution map is serialised into a string inside the already-serialised
        // body, so the server gets it as nested JSON text.
        return getAdditionalMap(orderValidateEntity).then(map -> {
            Map<String, Object> body = new HashMap<>();
            body.put("uid", verifyRequest.uid);
            body.put("role_id", verifyRequest.roleId);
            body.put("appid", SGConfigExecutor.getSGAppid());
            body.put("channel", orderValidateEntity.channel);
            body.put("order_id", orderValidateEntity.orderId);
            body.put("purchase_token", orderValidateEntity.token);
            // Sandbox orders are sent as env 0 and live orders as env 1.
            body.put("env", orderValidateEntity.isSandBox ? 0 : 1);
            body.put("extras", orderValidateEntity.extras); // 透传
            body.put("additional", SGTools.serializeObject(map));
            SGLog.info(TAG, SGTools.serializeObject(body));
            return body;
        }).thenPromise(body -> {
            SGHttpRequest<Map> request = new SGHttpRequest.Builder<Map>().url(serverUrl() + "/purchase_order")
                    .body(SGTools.serializeObject(body))
                    .respone(Map.class).build();

            return SGHttp.post_promise(request).recoverPromise(throwable -> {
                // A 408 or 400 reply gets exactly one more identical post; any other error, or a
                // second failure, rejects the chain.
                if (throwable.code.equals("408") || throwable.code.equals("400")){ // 408 400 重试一次
                    return SGHttp.post_promise(request);
                }else {
                    return SGPromise.reject(throwable);
                }
            }).then(resultMap -> {
                // state: ok  已经成功发货
                // state: pending 未完成 继续服务端轮询
                // state: failed 服务端订单校验请求失败
                String state = SGTools.getMapString(resultMap, "state");
                // Only "ok" counts as success. "failed" gives the message that makes
                // checkVerifingOrders drop the record, and any other state fails with code 10011
                // so the record stays for a later check.
                if (state.equals("ok")){
                    return orderValidateEntity;
                }else if (state.equals("failed")){
                    throw new SGException("validate state: "+state);
                }else { // pending
                    throw new SGException("10011", "validate state: "+state);
                }
            });
        });
    }

    /// =========  回调部分  =====================  // 对接到控制

    private void onCreateOrderSuccess(Listener listener, IAP.OrderEntity entity){
        // Marks the new order busy before payment starts, so a concurrent checkVerifingOrders call
        // will not resume it.
        payingOrderIdSet.add(entity.orderId);
        // The per-call listener is called first, then the global ones; each call gets its own
        // mutableCopy, so one listener's changes are not seen by the others.
        if (listener != null){ listener.onCreateOrderSuccess(entity.mutableCopy()); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onCreateOrderSuccess(entity.mutableCopy()));
    }
    private void onCreateOrderFail(Listener listener, IAP.OrderFailEntity entity){
        if (listener != null){ listener.onCreateOrderFail(entity.mutableCopy()); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onCreateOrderFail(entity.mutableCopy()));
    }

    /**
     * The order stays busy through validation; only the validation callbacks release it.
     */
    private void onOrderPaySuccess(Listener listener, IAP.OrderValidateEntity entity){
        payingOrderIdSet.add(entity.orderId);
        if (listener != null){ listener.onOrderPaySuccess(entity.mutableCopy()); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onOrderPaySuccess(entity.mutableCopy()));
    }
    private void onOrderPayFail(Listener listener, IAP.OrderEntity entity, SGError error){
        // Releasing the id lets a later call take the order again if it is still in a list, but
        // the pay record has already been removed at this point.
        payingOrderIdSet.remove(entity.orderId);
        if (listener != null){ listener.onOrderPayFail(entity.mutableCopy(), error); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onOrderPayFail(entity.mutableCopy(), error));
    }

    private void onOrderValidateSuccess(Listener listener, IAP.OrderValidateEntity entity){
        // Released after the record has been removed, so nothing is left to resume.
        payingOrderIdSet.remove(entity.orderId);
        if (listener != null){ listener.onOrderValidateSuccess(entity.mutableCopy()); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onOrderValidateSuccess(entity.mutableCopy()));
    }
    private void onOrderValidateFail(Listener listener, IAP.OrderValidateEntity entity, SGError error){
        // Released so that a later checkVerifingOrders call can retry an order whose record was
        // kept, for example a pending state.
        payingOrderIdSet.remove(entity.orderId);
        if (listener != null){ listener.onOrderValidateFail(entity.mutableCopy(), error); }
        listenerExecutor.executeConcurrencyAll(pListener -> pListener.onOrderValidateFail(entity.mutableCopy(), error));
    }

}
