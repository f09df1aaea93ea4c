/*
 * Routes SDK calls to executor classes for user consent, web pages, login, purchases, analytics
 * events and ads, logging most calls through SGLog. Asynchronous results come back either as
 * promises or as listener objects, and each handler forwards the outcome to the matching closure
 * the caller supplied, skipping any closure left null so that outcome is dropped silently. A
 * single instance lives in a static field behind a private constructor. The only state kept
 * between calls is the ad-revenue listener currently registered with the statistics executor.
 */
package com.welrevio.core;

import com.welrevio.core.classs.Cmp;
import com.welrevio.core.classs.IAP;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGAdExecutor;
import com.welrevio.core.executor.SGAdjustExecutor;
import com.welrevio.core.executor.SGCMPExecutor;
import com.welrevio.core.executor.SGFirebaseExecutor;
import com.welrevio.core.executor.SGGameAnalyticsExecutor;
import com.welrevio.core.executor.SGLoinExecutor;
import com.welrevio.core.executor.SGPayExecutor;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.core.executor.SGWebExecutor;
import com.welrevio.core.executor.ad.SGAd;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

class WELREVIOImp {

    /**
     * Created eagerly when the class loads; the private constructor below keeps other code from
     * making further instances.
     */
    public static WELREVIOImp instance = new WELREVIOImp();
    private static final String TAG = "WELREVIOImp";

    private WELREVIOImp() {

    }

    // 初始化
    void initSdk(WELREVIO.SGCallBack callBack){
        SGLog.info(TAG, "initSdk");

        // 初始化CMP
        SGCMPExecutor.startWork();

        // 回调
        if(callBack != null && callBack.success != null) {
            // The success closure fires on the first consent-authority change reported after
            // registration, not when startWork returns; if no callback or success closure is
            // given, no listener is registered at all.
            SGCMPExecutor.registerListener(new SGCMPExecutor.Listener() {
                @Override
                public void onCMPAuthorityDidChange(Cmp.Authority authority) {
                    callBack.success.performClosure();
                    // Removing itself makes the success closure one-shot, so later consent changes
                    // do not call it again.
                    SGCMPExecutor.removeListener(this);
                }
            });
        }
    }

    // 站点
    void openWebView(String url) {
        SGLog.info(TAG, "openWebView");
        // The call runs from the completion handler of an already-resolved promise instead of
        // directly; the result and error arguments are ignored.
        SGPromise.resolve(true).whenComplete((r, e) -> {
            SGWebExecutor.showWebView(url);
        });
    }

    void openSystemWebView(String url) {
        SGLog.info(TAG, "openSystemWebView");
        SGPromise.resolve(true).whenComplete((r, e) -> {
            SGWebExecutor.showSystemWeb(url);
        });
    }

    // 用户隐私授权
    Cmp.Authority cmp_authority() {
        return SGCMPExecutor.getAuthority();
    }
    void cmp_resetSetting() {
        SGCMPExecutor.resetCMPSetting();
    }
    void cmp_forgetMe() {
        SGCMPExecutor.forgetMe();
    }

    // 登录
    String[] getLoginChannels() {
        SGLog.info(TAG, "getLoginChannels");
        return SGLoinExecutor.getLoginChannel();
    }
    void login(WELREVIO.LoginParam param) {
        SGLog.info(TAG, "login");
        // param must be non-null because its channel is read first; on success the result's
        // channel is overwritten with the requested channel before it reaches the success closure.
        SGLoinExecutor.login(param.channel).whenComplete((r,e) -> {
            if(e != null && param.fail != null) {
                param.fail.performClosure(e.getError());
            } else if(e == null && param.success != null) {
                r.channel = param.channel;
                param.success.performClosure(r);
            }
        });
    }
    void logout(WELREVIO.LoginParam param) {
        SGLog.info(TAG, "logout");
        // Same routing as login, except the success closure gets no arguments.
        SGLoinExecutor.logout(param.channel).whenComplete((r,e) -> {
            if(e != null && param.fail != null) {
                param.fail.performClosure(e.getError());
            } else if(e == null && param.success != null) {
                param.success.performClosure();
            }
        });
    }

    // 内购
    void updateProducts(WELREVIO.IAPUpdateParam param) {
        // Only the channel is filled in; on success the closure receives the result's effective
        // products and invalid product ids as two separate arguments.
        IAP.ValidateRequest req = new IAP.ValidateRequest();
        req.channel = param.channel;

        SGPayExecutor.verifyProductIds(req).whenComplete((r, e) -> {
            if(e != null && param.onUpdateProductsFail != null) {
                param.onUpdateProductsFail.performClosure(e.getError());
            } else if(e == null && param.onUpdateProductsSuccess != null) {
                param.onUpdateProductsSuccess.performClosure(r.effectiveProducts, r.invalidProductIds);
            }
        });
    }
    void buyProduct(WELREVIO.IAPPayParam param) {
        IAP.BuyRequest req = new IAP.BuyRequest();
        req.channel = param.channel;
        req.productId = param.productId;
        req.extras = param.extras;
        req.uid = param.uid;
        req.roleId = param.roleId;

        // Each of the six listener callbacks passes its arguments unchanged to the closure of the
        // same name on param; which callbacks fire, and in what order, is decided by
        // SGPayExecutor.
        SGPayExecutor.startPay(req, new SGPayExecutor.Listener() {
            @Override
            public void onCreateOrderSuccess(IAP.OrderEntity order) {
                if (param.onCreateOrderSuccess != null) {
                    param.onCreateOrderSuccess.performClosure(order);
                }
            }

            @Override
            public void onCreateOrderFail(IAP.OrderFailEntity order_error) {
                if (param.onCreateOrderFail != null) {
                    param.onCreateOrderFail.performClosure(order_error);
                }
            }

            @Override
            public void onOrderPaySuccess(IAP.OrderValidateEntity order) {
                if (param.onOrderPaySuccess != null) {
                    param.onOrderPaySuccess.performClosure(order);
                }
            }

            @Override
            public void onOrderPayFail(IAP.OrderEntity order, SGError error) {
                if (param.onOrderPayFail != null) {
                    param.onOrderPayFail.performClosure(order, error);
                }
            }

            @Override
            public void onOrderValidateSuccess(IAP.OrderValidateEntity order) {
                if (param.onOrderValidateSuccess != null) {
                    param.onOrderValidateSuccess.performClosure(order);
                }
            }

            @Override
            public void onOrderValidateFail(IAP.OrderValidateEntity order, SGError error) {
                if (param.onOrderValidateFail != null) {
                    param.onOrderValidateFail.performClosure(order, error);
                }
            }
        });
    }

    /**
     * 检查未验证的订单
     */
    void checkVerifingOrders(WELREVIO.IAPVerifyParam param) {
        // The request carries only uid and roleId, while param.entities is passed as a separate
        // argument.
        IAP.VerifyRequest req = new IAP.VerifyRequest();
        req.uid = param.uid;
        req.roleId = param.roleId;

        // Unlike buyProduct, this listener has no order-creation callbacks, so only pay and
        // validate outcomes reach the caller.
        SGPayExecutor.checkVerifingOrders(req, param.entities, new SGPayExecutor.Listener() {
            @Override
            public void onOrderPaySuccess(IAP.OrderValidateEntity order) {
                if (param.onOrderPaySuccess != null) {
                    param.onOrderPaySuccess.performClosure(order);
                }
            }

            @Override
            public void onOrderPayFail(IAP.OrderEntity order, SGError error) {
                if (param.onOrderPayFail != null) {
                    param.onOrderPayFail.performClosure(order, error);
                }
            }

            @Override
            public void onOrderValidateSuccess(IAP.OrderValidateEntity order) {
                if (param.onOrderValidateSuccess != null) {
                    param.onOrderValidateSuccess.performClosure(order);
                }
            }

            @Override
            public void onOrderValidateFail(IAP.OrderValidateEntity order, SGError error) {
                if (param.onOrderValidateFail != null) {
                    param.onOrderValidateFail.performClosure(order, error);
                }
            }
        });
    }

    // Adjust相关
    String adjust_adid() {
        SGLog.info(TAG, "adjust_adid");
        return SGAdjustExecutor.getAdid();
    }
    void adjust_googleAdId(WELREVIO.SGClosure1<String> cb){
        SGLog.info(TAG, "adjust_googleAdId");
        if (cb != null) {
            // The lookup runs only when cb is non-null; a failed lookup is reported as an empty
            // string instead of an error, so the caller cannot tell a failure from an empty id.
            SGAdjustExecutor.getGoogleAdId().whenComplete((r, e) -> {
                if (e != null) {
                    cb.performClosure("");
                } else {
                    cb.performClosure(r);
                }
            });
        }
    }

    // adjust/firebase/gameanalytics事件
    void adjust_event_custom(String name) {
        SGLog.info(TAG, "adjust_event_custom");
        SGAdjustExecutor.event_custom(name);
    }

    void fireBase_default_eventDatas(Statist.EventData[] data) {
        SGLog.info(TAG, "fireBase_default_eventDatas");
        SGFirebaseExecutor.setDefaultEventDatas(data);
    }

    void fireBase_event_custom(String name, Statist.EventData[] data) {
        SGLog.info(TAG, "fireBase_event_custom");
        SGFirebaseExecutor.event_custom(name, data);
    }

    boolean gameAnalytics_isRemoteConfigsReady() {
        SGLog.info(TAG, "gameAnalytics_isRemoteConfigsReady");
        return SGGameAnalyticsExecutor.isRemoteConfigsReady();
    }

    String gameAnalytics_getRemoteConfigsValueAsString(String key) {
        SGLog.info(TAG, "gameAnalytics_getRemoteConfigsValueAsString");
        return SGGameAnalyticsExecutor.getRemoteConfigsValueAsString(key);
    }

    void gameAnalytics_event_custom(String name, String[] params, String value) {
        SGLog.info(TAG, "gameAnalytics_event_custom");
        SGGameAnalyticsExecutor.event_custom(name, params, value);
    }

    void event_AD(Statist.EventAd arg) {
        SGLog.info(TAG, "event_AD");
        SGStatisticsExecutor.event_ad(arg);
    }

    void event_Log(int level, String msg) {
        SGLog.info(TAG, "event_Log");
        SGStatisticsExecutor.event_log(level, msg);
    }

    void event_Role(Statist.EventRole arg) {
        SGLog.info(TAG, "event_Role");
        SGStatisticsExecutor.event_role(arg);
    }

    /**
     * Holds the one revenue listener this class registered, so the next setAdRevenueClosure call
     * can unregister it before adding another.
     */
    SGStatisticsExecutor.Listener onPaidlistener = null;
    void setAdRevenueClosure(WELREVIO.SGClosure1<WELREVIO.AdValue> onPaidClosure) {
        // Calling again replaces the previous closure rather than adding a second one; passing
        // null only unregisters the old listener.
        if(onPaidlistener != null) {
            SGStatisticsExecutor.removeListener(onPaidlistener);
            onPaidlistener = null;
        }
        if(onPaidClosure == null) {
            return;
        }

        onPaidlistener =  new SGStatisticsExecutor.Listener() {
            @Override
            public void onEvent_adRevenue(Statist.EventAdRevenue arg) {
                // Revenue events without paidParam are skipped, because adSource, currency and
                // price are all read from it.
                if(arg.paidParam == null) {
                    return;
                }
                WELREVIO.AdValue p = new WELREVIO.AdValue();
                p.channel = arg.channel;
                p.arg = arg.arg;
                p.adType = arg.adType;
                p.adSource = arg.paidParam.adSource;
                p.currency = arg.paidParam.currency;
                p.price = arg.paidParam.price;
                onPaidClosure.performClosure(p);
            }
        };
        SGStatisticsExecutor.registerListener(onPaidlistener);
    }

    // 广告
    boolean isReadyAd(SGAdEnum.AdType type) {
        SGLog.info(TAG, "isReadyAd");
        return SGAdExecutor.isReadyForType(type);
    }

    WELREVIO.PlayAdResult playAd(WELREVIO.PlayAdParam param) {
        SGLog.info(TAG, "playAd");

        // 创建
        SGAd ad = SGAdExecutor.createSGAd(param.adType);

        // 数据
        WELREVIO.AdData data = new WELREVIO.AdData();
        // One AdData holding only adType and adLocation is shared by every cycle callback, so each
        // closure receives the same instance.
        data.adType = param.adType;
        data.adLocation = param.adLocation;

        // The cycle is registered before show is called, so events raised during show can reach
        // the closures.
        ad.registerCycle(new SGAd.Cycle() {
            @Override
            public void onShow(SGAdEnum.AdType type) {
                if(param.onShow == null) {
                    return;
                }
                param.onShow.performClosure(data);
            }

            @Override
            public void onClick() {
                if(param.onClick == null) {
                    return;
                }
                param.onClick.performClosure(data);
            }

            @Override
            public void onError(SGError[] errors) {
                if(param.onError == null) {
                    return;
                }
                // The errors are joined into one message, one error per line: two errors whose
                // toString gives "A" and "B" become a single SGError with message "A\nB", and an
                // empty array yields an empty message.
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < errors.length; i++) {
                    if(i > 0) {
                        builder.append("\n");
                    }
                    builder.append(errors[i].toString());
                }
                param.onError.performClosure(data, new SGError(builder.toString()));
            }

            @Override
            public void onClose() {
                if(param.onClose == null) {
                    return;
                }
                param.onClose.performClosure(data);
            }

            @Override
            public void onReward() {
                if(param.onReward == null) {
                    return;
                }
                param.onReward.performClosure(data);
            }
        });

        // 展示
        SGAdData adData = new SGAdData();
        adData.adLocation = param.adLocation;

        // Video ads are shown with RewardType.closeNotSkip; every other type uses the
        // single-argument show.
        if(param.adType == SGAdEnum.AdType.Video) {
            ad.show(adData, SGAdEnum.RewardType.closeNotSkip);
        }else {
            ad.show(adData);
        }

        // 用于关闭广告
        WELREVIO.PlayAdResult ret = new WELREVIO.PlayAdResult();
        // The returned closure ignores its argument and closes this particular ad instance,
        // letting the caller dismiss it later.
        ret.close = new WELREVIO.SGClosure((o) -> {
            ad.close();
        });

        return ret;
    }

    String getSdkVersion() {
        // The version is a fixed string constant.
        return "1.0.14.0";
    }
}
