/*
 * Connects the Adjust attribution SDK to the module framework. The constructor reads the app
 * token, environment and log level from config, starts the SDK, and forwards activity resume and
 * pause to it. onInitModule then registers this object to answer Adjust id queries and to receive
 * statistics and consent events. Ad revenue events are turned into Adjust revenue records for each
 * mediation channel, and consent changes are sent to Adjust as Google DMA third-party sharing
 * options.
 */
package com.welrevio.adjustAdapter;

import android.app.Activity;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.welrevio.core.classs.Cmp;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.SGAdjustExecutor;
import com.welrevio.core.executor.SGApplicationExecutor;
import com.welrevio.core.executor.SGCMPExecutor;
import com.welrevio.core.executor.SGConfigExecutor;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;
import com.welrevio.core.tools.SGTools;

public class AdjustAdapter extends SGModuleBase implements SGAdjustExecutor.Handle,
        SGStatisticsExecutor.Listener, SGCMPExecutor.Listener {
    private static final String TAG = "AdjustAdapter";

    public AdjustAdapter() {
        Application application = SGApplicationExecutor.getApplication();
        String appToken = SGConfigExecutor.getStringValue("adjust_app_token", "");
        String env = SGConfigExecutor.getStringValue("adjust_environment", "");
        String logLevelStr = SGConfigExecutor.getStringValue("adjust_log_level", "");

        // Only an exact match with the sandbox constant selects sandbox; any other value,
        // including the empty default, falls to production.
        final String environment = env.equals(AdjustConfig.ENVIRONMENT_SANDBOX) ?
                AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

        LogLevel logLevel;
        // LogLevel.valueOf needs the exact enum constant name and throws on an empty or unknown
        // string, so a missing config value such as "" falls back to INFO and is logged.
        try {
            logLevel = LogLevel.valueOf(logLevelStr);
        } catch (Exception e) {
            logLevel = LogLevel.INFO;
            SGLog.info(TAG, "logLevel err:" + logLevelStr);
        }

        AdjustConfig config = new AdjustConfig(application, appToken, environment);
        config.setLogLevel(logLevel);

        // Both session callbacks only log the SDK response and do not change any state.
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess response) {
                SGLog.info(TAG, response.toString());
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure failure) {
                SGLog.info(TAG, failure.toString());
            }
        });

        // The SDK starts here in the constructor, before onInitModule runs, and the lifecycle
        // listener registered next passes every activity resume and pause on to Adjust.
        Adjust.onCreate(config);
        SGApplicationExecutor.registerListener(new SGApplicationExecutor.Listener() {
            @Override
            public void onResume(Activity activity) {
                Adjust.onResume();
            }

            @Override
            public void onPause(Activity activity) {
                Adjust.onPause();
            }
        });
    }

    @Override
    public void onInitModule() {
        SGLog.info(TAG, "onInitModule");
        // Registration only routes calls and events to this object, because the SDK was already
        // started by the constructor.
        SGAdjustExecutor.registerHandle(this);
        SGStatisticsExecutor.registerListener(this);
        SGCMPExecutor.registerListener(this);
    }

    @Override
    public String moduleName() {
        return "adjust";
    }

    @Override
    public String getAdid() {
        return Adjust.getAdid();
    }

    @Override
    public SGPromise<String> getGoogleAdId() {
        SGPromise<String> promise = new SGPromise<>();
        // The SDK delivers the Google ad id through a callback using the main activity, so the
        // promise is returned unresolved and is filled in later.
        Adjust.getGoogleAdId(SGActivityExecutor.mainActivity(), promise::resoleValue);
        return promise;
    }

    @Override
    public void event_custom(String event) {
        // The event string is used directly as the Adjust event token.
        Adjust.trackEvent(new AdjustEvent(event));
    }

    @Override
    public void onEvent_adRevenue(Statist.EventAdRevenue adInfo) {
        // Only the "admob" and "max" channels are tracked; revenue from any other channel is
        // dropped without logging.
        if ("admob".equals(adInfo.channel)) {
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
            // AdMob revenue keeps the currency reported with the paid event, while the MAX branch
            // below always records USD.
            adjustAdRevenue.setRevenue(adInfo.paidParam.price, adInfo.paidParam.currency);
            adjustAdRevenue.setAdRevenueNetwork(adInfo.paidParam.adSource);
            Adjust.trackAdRevenue(adjustAdRevenue);
        } else if ("max".equals(adInfo.channel)) {
            // Ad unit id and placement come from the event's content map, not from fields of the
            // paid parameters.
            String adUnitId = SGTools.getMapString(adInfo.paidParam.content, "adUnitId");
            String placement = SGTools.getMapString(adInfo.paidParam.content, "placement");
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adjustAdRevenue.setRevenue(adInfo.paidParam.price, "USD");// applovin设置 USD
            adjustAdRevenue.setAdRevenueNetwork(adInfo.paidParam.adSource);
            adjustAdRevenue.setAdRevenueUnit(adUnitId);
            adjustAdRevenue.setAdRevenuePlacement(placement);
            Adjust.trackAdRevenue(adjustAdRevenue);
        }
    }

    @Override
    public void onCMPAuthorityDidChange(Cmp.Authority authority) {
        // The object is built with a null enabled flag and carries only the granular options added
        // below.
        AdjustThirdPartySharing atps = new AdjustThirdPartySharing(null);
        String eea = authority.isEEA ? "1" : "0";
        // Personalisation is "1" only when both profile consents are true; for example, creating
        // profiles allowed but using them denied gives "0".
        String ad_personalization =
                authority.createProfilesForPersonalisedAdvertising && authority.useProfilesToSelectPersonalisedAdvertising ? "1" : "0";
        String ad_user_data = authority.measureAdvertisingPerformance ? "1" : "0";

        // All three flags go under the "google_dma" partner key as "1" or "0" strings, and one
        // sharing update is sent for each consent change.
        atps.addGranularOption("google_dma", "eea", eea);
        atps.addGranularOption("google_dma", "ad_personalization", ad_personalization);
        atps.addGranularOption("google_dma", "ad_user_data", ad_user_data);

        Adjust.trackThirdPartySharing(atps);
    }

    @Override
    public void onCMPForgetMe() {
        //执行该方法后，Adjust将不再共享您的用户数据，包括向第三方合作伙伴。
        Adjust.gdprForgetMe(SGApplicationExecutor.getApplication());
    }
}
