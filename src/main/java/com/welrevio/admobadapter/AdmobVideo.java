/*
 * Loads an AdMob rewarded ad, keeps it until play, then shows it once. While shown, isRewarded
 * records whether the reward callback fired, and the dismiss action reads it to decide whether the
 * close counts as a skip. Show, click, paid and close events go through the shared callbacks of
 * AdmobAdObj.
 */
package com.welrevio.admobadapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.module.SGAdBase;

/**
 * AdMob激励视频
 */
public class AdmobVideo extends AdmobAdObj {

    //已加载的广告
    private RewardedAd rewardedAd;

    //本次播放是否已获得激励
    private boolean isRewarded;

    public AdmobVideo(String arg, SGAdBase parent, SGAdEnum.LoadType loadType) {
        super(arg, parent, loadType);
    }

    //配置中广告位id列表的键
    public static String getAdName() {
        return "admob_video";
    }

    @Override
    public SGAdEnum.AdType getAdType() {
        return SGAdEnum.AdType.Video;
    }

    @Override
    protected void loadAd() {
        RewardedAd.load(SGActivityExecutor.mainActivity(), arg, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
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
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        // Reset on each play so a reward from an earlier play cannot hide a skip in this one.
        isRewarded = false;
        // 获得激励前关闭视为跳过
        ad.setFullScreenContentCallback(fullScreenCallback(ad.getResponseInfo(), () -> {
            if (!isRewarded) {
                // For example, a user closing the video before the reward gets didSkip and then
                // didClosed; a user who earned it gets only didClosed.
                cycle_didSkip();
            }
        }));
        ad.setOnPaidEventListener(paidListener(ad.getResponseInfo()));
        // The reward listener only records the reward; the dismiss action above reads the flag.
        ad.show(SGActivityExecutor.mainActivity(), rewardItem -> isRewarded = true);
    }
}
