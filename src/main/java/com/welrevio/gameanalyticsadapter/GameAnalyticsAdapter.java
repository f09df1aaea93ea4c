/*
 * Forwards core analytics to GameAnalytics. Initialization reads the game key and secret from
 * config (empty if absent), sets version auto-detection and the core user id before initialize,
 * then registers as statistics listener and GameAnalytics handle. Purchase events become design
 * events, plus business events for the google channel. Log levels 3 to 5 become error events, and
 * custom events become colon-separated design event ids. Remote config queries pass straight
 * through to the SDK.
 */
package com.welrevio.gameanalyticsadapter;

import android.app.Activity;

import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GameAnalytics;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.SGConfigExecutor;
import com.welrevio.core.executor.SGGameAnalyticsExecutor;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.core.executor.SGUserExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;

/**
  {
      "module":"GameAnalyticsAdapter",
      "configs": {
          "gameAnalytics_gameKey":"YOUR_GAME_KEY",
          "gameAnalytics_gameSecret":"YOUR_GAME_SECRET"
      }
  }
**/

public class GameAnalyticsAdapter extends SGModuleBase implements SGStatisticsExecutor.Listener
        , SGGameAnalyticsExecutor.Handle
{
    private final static String TAG = "GameAnalyticsAdapter";

    @Override
    public void onInitModule() {
        SGLog.info(TAG,"onInitModule");

        Activity activity = SGActivityExecutor.mainActivity();
        String gameKey = SGConfigExecutor.getStringValue("gameAnalytics_gameKey","");
        String gameSecret = SGConfigExecutor.getStringValue("gameAnalytics_gameSecret","");
        // Both configure calls come before initialize so that they apply to the session being
        // started.
        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.configureUserId(SGUserExecutor.getUUID());
        GameAnalytics.initialize(activity, gameKey, gameSecret);

        SGStatisticsExecutor.registerListener(this);
        SGGameAnalyticsExecutor.registerHandle(this);
    }

    @Override
    public void onEvent_iap(Statist.EventIap evt) {
        // Only verified purchases are reported; every other IAP state is ignored.
        if(evt.iapState != Statist.IAPEventType.IAP_VerifySuccess)
        {
            return;
        }
        GameAnalytics.addDesignEvent("IAPEvent:store_purchase_success:" + evt.productId);
        if(evt.channel!=null&&evt.channel.equals("google"))
        {
            try{
                // The amount is sent in minor units and truncated by the int cast, so a price of
                // 4.5 becomes 450. A failure here is logged and swallowed, and the design event
                // above stays recorded.
                GameAnalytics.addBusinessEvent(evt.currency, (int)(evt.price*100.0), evt.itemType, evt.productId, "", evt.receipt, "google_play", "");
            }catch (Exception e){
                SGLog.error(TAG,"addBusinessEvent err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEvent_log(int level, String message) {
        // Levels 3, 4 and 5 map to Warning, Error and Critical; any other level is not sent.
        if(level == 3){
            GameAnalytics.addErrorEvent(GAErrorSeverity.Warning, message);
        }else if(level == 4){
            GameAnalytics.addErrorEvent(GAErrorSeverity.Error, message);
        }else if(level == 5){
            GameAnalytics.addErrorEvent(GAErrorSeverity.Critical, message);
        }
    }

    // GAConfig
    @Override
    public boolean isRemoteConfigsReady() {
        return GameAnalytics.isRemoteConfigsReady();
    }

    @Override
    public String getRemoteConfigsValueAsString(String key) {
        return GameAnalytics.getRemoteConfigsValueAsString(key);
    }

    @Override
    public void event_custom(String eventName, String[] parm, String value) {
        // At most four parameters are appended, so name "level" with {"a","b","c","d","e"} becomes
        // "level:a:b:c:d". A null or empty parm leaves the name unchanged.
        if(parm!=null&&parm.length>0)
        {
            int len = Math.min(parm.length,4);
            for(int i=0;i<len;++i)
            {
                eventName = eventName+":"+parm[i];
            }
        }
        // A null value sends a design event without a value, and a value that does not parse is
        // logged and sent as 0.
        if(value == null){
            GameAnalytics.addDesignEvent(eventName);
        }else{
            float val = 0;
            try{
                val = Float.parseFloat(value);
            }catch (NumberFormatException e){
                SGLog.warn(TAG,"event_custom: err value:"+value);
            }
            GameAnalytics.addDesignEvent(eventName, val);
        }
    }
}
