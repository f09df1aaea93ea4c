/*
 * Loads an AdMob interstitial for the main activity, keeps it until play, then shows it once with
 * the shared full-screen and paid callbacks. Load success or failure goes straight to
 * cycle_loadSuccess or loadFailed. playAd needs a load that succeeded since the last play.
 */
package com.welrevio.admobadapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.module.SGAdBase;

/**
 * AdMob插屏
 */
public class AdmobInter extends AdmobAdObj {

    //已加载的广告
    private InterstitialAd interstitialAd;

    public AdmobInter(String arg, SGAdBase parent, SGAdEnum.LoadType loadType) {
        super(arg, parent, loadType);
    }

    //配置中广告位id列表的键
    public static String getAdName() {
        return "admob_inter";
    }

    @Override
    public SGAdEnum.AdType getAdType() {
        return SGAdEnum.AdType.Inter;
    }

    @Override
    protected void loadAd() {
        // The request carries no extra options; the loaded ad is stored before cycle_loadSuccess
        // so that play can find it.
        InterstitialAd.load(SGActivityExecutor.mainActivity(), arg, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                cycle_loadSuccess();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loadFailed(error);
            }
        });
    }

    @Override
    protected void playAd(SGAdData data) {
        // A loaded ad shows once.
        InterstitialAd ad = interstitialAd;
        // The field is cleared before show, so each play consumes one load and the next play needs
        // a new one.
        interstitialAd = null;
        // An interstitial has no skip, so the dismiss action does nothing and the close goes
        // straight to cycle_didClosed.
        ad.setFullScreenContentCallback(fullScreenCallback(ad.getResponseInfo(), () -> { }));
        // Both callbacks are set before show so no event from this play is missed.
        ad.setOnPaidEventListener(paidListener(ad.getResponseInfo()));
        ad.show(SGActivityExecutor.mainActivity());
    }
}
