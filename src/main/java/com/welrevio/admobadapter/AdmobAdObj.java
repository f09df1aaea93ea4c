/*
 * Base for the AdMob banner, interstitial and rewarded objects. It turns AdMob load errors, paid
 * events and full-screen callbacks into the cycle_ calls of SGAdObjBase. Subclasses pass load
 * failures to loadFailed and attach paidListener before showing. Full-screen formats also attach
 * fullScreenCallback, with a dismiss action that runs before the close is reported. initAd reports
 * success at once, with no AdMob call of its own.
 */
package com.welrevio.admobadapter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.welrevio.core.SGError;
import com.welrevio.core.executor.ad.SGAdCycle;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.module.SGAdBase;
import com.welrevio.core.module.SGAdObjBase;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;

import java.util.HashMap;
import java.util.Map;

/**
 * AdMob广告对象的公共部分：加载错误、收益和全屏广告回调转为广告生命周期
 */
abstract class AdmobAdObj extends SGAdObjBase {
    private static final String TAG = "AdmobAdObj";

    AdmobAdObj(String arg, SGAdBase parent, SGAdEnum.LoadType loadType) {
        super(arg, parent, loadType);
    }

    @Override
    protected void initAd(SGModuleBase.Listener listener) {
        // Ad objects are created only after AdmobAdapter's MobileAds.initialize has completed.
        listener.onInitSuccess();
    }

    @Override
    protected SGAdEnum.LoadType[] getSupportLoadTypes() {
        // Both load types are declared as supported, so an object of any AdMob format may be built
        // with either preload or ordinary loading.
        return new SGAdEnum.LoadType[]{SGAdEnum.LoadType.preload, SGAdEnum.LoadType.ordinary};
    }

    @Override
    protected void closeAd() {
        // AdMob has no call that closes a full-screen ad; only the user closes it.
        SGLog.warn(TAG, "closeAd: a full-screen ad closes only by the user, arg:" + arg);
    }

    //加载失败
    protected void loadFailed(LoadAdError error) {
        // AdMob's numeric code and message are carried into the SGError, so the failure reaches
        // the load cycle with the SDK's own reason.
        cycle_loadFailed(new SGError(error.getCode(), error.getMessage()));
    }

    //展示广告的广告源
    protected static String adSource(ResponseInfo info) {
        // The mediation adapter class name reported by AdMob serves as the ad source in every
        // show, close and paid parameter built here.
        return info.getMediationAdapterClassName();
    }

    //广告收益，金额由微单位换算
    protected OnPaidEventListener paidListener(ResponseInfo info) {
        // Each paid event builds a fresh content map holding the ad unit id (arg), so listeners
        // can tell which unit earned the revenue.
        return adValue -> {
            Map<String, Object> content = new HashMap<>();
            content.put("adUnitId", arg);
            // AdMob reports value in micros. For example, 1,500,000 / 1000000.0 gives 1.5 currency
            // units; the double divisor keeps the fraction, where integer division would give 1.
            cycle_AdPaid(new SGAdCycle.AdPaidParam(adValue.getValueMicros() / 1000000.0,
                    adValue.getCurrencyCode(), adSource(info), content));
        };
    }

    /**
     * 全屏广告回调，onDismiss在关闭之前执行
     */
    protected FullScreenContentCallback fullScreenCallback(ResponseInfo info, Runnable onDismiss) {
        // The source is read once when the callback is built, so the show and close events of one
        // play report the same value.
        String source = adSource(info);
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                cycle_showSuccess(new SGAdCycle.ShowParam(source));
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                cycle_showFailed(new SGError(error.getCode(), error.getMessage()));
            }

            @Override
            public void onAdClicked() {
                cycle_didClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The dismiss action runs before cycle_didClosed so a subclass can report a skip
                // first; SGAdEnum gives Skip a lower value than Close.
                onDismiss.run();
                cycle_didClosed(new SGAdCycle.CloseParam(source));
            }
        };
    }
}
