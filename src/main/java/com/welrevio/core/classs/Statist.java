/*
 * Data types for statistics events: role events, in-app purchase events, ad events and ad revenue.
 * Each event class carries its enum stage, and IAP and ad events can attach extra name/value pairs
 * as an EventData array. The ad revenue event reuses the ad type and paid-parameter types from the
 * ad executor package.
 */
package com.welrevio.core.classs;

import com.welrevio.core.executor.ad.SGAdCycle;
import com.welrevio.core.executor.ad.SGAdEnum;

public class Statist {
    /**
     * A name/value pair attached to events. The constructor sets only the name and value, so _type
     * stays null unless assigned afterward.
     */
    public static class EventData {
        public EventData(String _name, Object _value) {
            this._name = _name;
            this._value = _value;
        }

        public String _name;
        public String _type;
        public Object _value;
    }

    /**
     * 角色事件类型
     */
    public enum RoleEventType {
        /**
         * 角色创建
         */
        ROLE_Create,
        /**
         * 角色选择
         */
        ROLE_Select
    }

    /**
     * A role event; roleEventType tells creation from selection, and roleLevel is held as a
     * String.
     */
    public static class EventRole {
        public RoleEventType roleEventType;
        public String serverID;
        public String serverName;
        public String roleID;
        public String roleName;
        public String roleLevel;
        public String shimmerId;
    }

    /**
     * 内购事件类型
     */
    public enum IAPEventType {
        /**
         * 点击购买
         */
        IAP_ClickBuy,
        /**
         * 获取订单
         */
        IAP_GetOrder,
        /**
         * 购买失败
         */
        IAP_BuyFail,
        /**
         * 验证可用
         */
        IAP_CheckValid,
        /**
         * 购买成功
         */
        IAP_BuySuccess,
        /**
         * 向服务器请求Reward
         */
        IAP_RewardQuest,
        /**
         * 服务器请求Reward结果
         */
        IAP_RewardGet,
        /**
         * 消耗成功
         */
        IAP_ConsumeSuccess,
        /**
         * 消耗失败
         */
        IAP_ConsumeFail,
        /**
         * 购买验证成功
         */
        IAP_VerifySuccess,
        /**
         * 购买验证失败
         */
        IAP_VerifyFail
    }

    /**
     * One purchase-stage event. iapState picks the stage from IAPEventType, and extra pairs go in
     * eventDatas.
     */
    public static class EventIap {
        public String channel;
        public IAPEventType iapState;
        public String itemType;
        public String productId;
        public double price;
        public String currency;
        public String orderId;
        public String receipt;
        public String transactionId;
        public String failCode;
        public String failMsg;
        public String channelOrderId;
        public EventData[] eventDatas;
    }

    /**
     * 广告事件类型
     */
    public enum AdEventType {
        /**
         * 请求
         */
        Ads_Request,
        /**
         * 准备就绪
         */
        Ads_Loaded,
        /**
         * 点击
         */
        Ads_Click,
        /**
         * 展示
         */
        Ads_Show,
        /**
         * 播放完毕
         */
        Ads_Complete,
        /**
         * 请求过服务器
         */
        Ads_RewardReqToServer,
        /**
         * 服务器获得成功
         */
        Ads_RewardGetFromServer
    }

    /**
     * One ad event. SGAdExecutor fills it with Ads_Click, the location from SGAdData and an
     * "isLoaded" pair when an ad is shown.
     */
    public static class EventAd {
        public AdEventType adEventType;
        public String adLocation;
        public EventData[] eventDatas;
    }

    /**
     * Revenue for one ad impression, typed with SGAdEnum.AdType and SGAdCycle.AdPaidParam.
     */
    public static class EventAdRevenue {
        public SGAdEnum.AdType adType;
        public String channel;
        public String arg;
        public SGAdCycle.AdPaidParam paidParam;
    }
}
