/*
 * Turns purchase callbacks into analytics events and sends them on, alongside role, log, ad and
 * ad-revenue events. The singleton registers itself as a global SGPayExecutor listener. It maps
 * pay and validate outcomes to Statist.EventIap objects and passes those, like the events from the
 * static event_* methods, to every Listener registered here. Its listener registry comes from
 * SGBaseExecutor.
 */
package com.welrevio.core.executor;

import com.welrevio.core.SGError;
import com.welrevio.core.classs.IAP;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;

public class SGStatisticsExecutor extends SGBaseExecutor<SGStatisticsExecutor.Listener> implements SGPayExecutor.Listener {

    /**
     * Made when the class initialises, so pay events are only tracked once something has first
     * touched this class.
     */
    private static final SGStatisticsExecutor instance = new SGStatisticsExecutor();

    /**
     * Registering in the constructor means exactly this one instance listens to SGPayExecutor.
     */
    private SGStatisticsExecutor(){
        SGPayExecutor.registerListener(this);
    }

    @Override
    public void onOrderPaySuccess(IAP.OrderValidateEntity entity) {
        Statist.EventIap eventIap = new Statist.EventIap();
        eventIap.iapState = Statist.IAPEventType.IAP_BuySuccess;
        eventIap.channel = entity.channel;
        eventIap.productId = entity.productId;
        eventIap.price = entity.price;
        eventIap.currency = entity.currencyCode;
        // A product id containing "gems" counts as a gem pack, for example "gems_100" becomes
        // gemPack and "vip_month" becomes other.
        eventIap.itemType = entity.productId.contains("gems") ? "gemPack" : "other";
        eventIap.orderId = entity.orderId;
        eventIap.channelOrderId = entity.channelOrderId;
        // The channel token is reported as both transactionId and receipt.
        eventIap.transactionId = entity.token;
        eventIap.receipt = entity.token;
        event_iap(eventIap);
    }

    @Override
    public void onOrderPayFail(IAP.OrderEntity entity, SGError error) {
        Statist.EventIap eventIap = new Statist.EventIap();
        eventIap.iapState = Statist.IAPEventType.IAP_BuyFail;
        eventIap.channel = entity.channel;
        eventIap.productId = entity.productId;
        // Every pay failure gets the same fixed code, and the channel's error message is kept in
        // failMsg.
        eventIap.failCode = "10001";
        eventIap.failMsg = error.errMsg;
        event_iap(eventIap);
    }

    @Override
    public void onOrderValidateSuccess(IAP.OrderValidateEntity entity) {
        Statist.EventIap eventIap = new Statist.EventIap();
        eventIap.iapState = Statist.IAPEventType.IAP_VerifySuccess;
        eventIap.channel = entity.channel;
        eventIap.productId = entity.productId;
        eventIap.price = entity.price;
        eventIap.currency = entity.currencyCode;
        eventIap.itemType = entity.productId.contains("gems") ? "gemPack" : "other";
        eventIap.orderId = entity.orderId;
        eventIap.channelOrderId = entity.channelOrderId;
        eventIap.transactionId = entity.token;
        eventIap.receipt = entity.token;
        event_iap(eventIap);
    }

    @Override
    public void onOrderValidateFail(IAP.OrderValidateEntity entity, SGError error) {
        Statist.EventIap eventIap = new Statist.EventIap();
        eventIap.iapState = Statist.IAPEventType.IAP_VerifyFail;
        eventIap.channel = entity.channel;
        eventIap.productId = entity.productId;
        // Validation failures use the same fixed code as pay failures; iapState is what tells them
        // apart.
        eventIap.failCode = "10001";
        eventIap.failMsg = error.errMsg;
        event_iap(eventIap);
    }

    /**
     * Sends the event to every listener through the base executor's executeConcurrencyAll.
     */
    private void event_iap(Statist.EventIap eventIap){
        instance.executeConcurrencyAll(listener -> listener.onEvent_iap(eventIap));
    }

    public static void registerListener(Listener listener){ instance.register(listener); }
    public static void removeListener(Listener listener){ instance.unRegister(listener); }

    /**
     *   =============  各种通用回调  ==============
     */
    public interface Listener extends Priority {

        default void onEvent_role( Statist.EventRole user){}
        default void onEvent_iap( Statist.EventIap iap){}
        default void onEvent_log( int level, String text){}
        default void onEvent_ad( Statist.EventAd ad){}
        default void onEvent_adRevenue( Statist.EventAdRevenue adRevenue){}

    }

    public static void event_ad(Statist.EventAd ad){
        instance.executeConcurrencyAll(listener -> listener.onEvent_ad(ad));
    }

    public static void event_log(int level, String text){
        instance.executeConcurrencyAll(listener -> listener.onEvent_log(level, text));
    }

    public static void event_adRevenue(Statist.EventAdRevenue adRevenue){
        instance.executeConcurrencyAll(listener -> listener.onEvent_adRevenue(adRevenue));
    }

    public static void event_role(Statist.EventRole user){
        instance.executeConcurrencyAll(listener -> listener.onEvent_role(user));
    }

}
