/*
 * Loads a standard-size AdMob banner into a new view for the main activity and keeps it only once
 * it has loaded. On play it attaches a paid listener and adds the view to the bottom of the
 * activity's content. On close it detaches and destroys the view and reports the close itself,
 * because a banner has no dismiss callback. Impressions and clicks from the AdListener become show
 * and click events. playAd and closeAd both need a loaded adView, and closeAd also needs it
 * attached to a parent.
 */
package com.welrevio.admobadapter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.ad.SGAdCycle;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.module.SGAdBase;

/**
 * AdMob横幅，显示在主Activity底部，直到被关闭
 */
public class AdmobBanner extends AdmobAdObj {

    //已加载的横幅
    private AdView adView;

    public AdmobBanner(String arg, SGAdBase parent, SGAdEnum.LoadType loadType) {
        super(arg, parent, loadType);
    }

    //配置中广告位id列表的键
    public static String getAdName() {
        return "admob_banner";
    }

    @Override
    public SGAdEnum.AdType getAdType() {
        return SGAdEnum.AdType.Banner;
    }

    @Override
    protected void loadAd() {
        // A new view is made for each load and stored only in onAdLoaded, so a failed load leaves
        // adView as it was.
        AdView view = new AdView(SGActivityExecutor.mainActivity());
        view.setAdUnitId(arg);
        view.setAdSize(AdSize.BANNER);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView = view;
                cycle_loadSuccess();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // The failed view is never stored, so it is destroyed here before the failure is
                // reported.
                view.destroy();
                loadFailed(error);
            }

            @Override
            public void onAdImpression() {
                // The source comes from the view's own response info at impression time, not from
                // the stored field.
                cycle_showSuccess(new SGAdCycle.ShowParam(adSource(view.getResponseInfo())));
            }

            @Override
            public void onAdClicked() {
                cycle_didClicked();
            }
        });
        view.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void playAd(SGAdData data) {
        // The banner reports its impression once it is in the activity's window.
        adView.setOnPaidEventListener(paidListener(adView.getResponseInfo()));
        // MATCH_PARENT width, WRAP_CONTENT height and Gravity.BOTTOM pin the banner across the
        // bottom edge, above the existing content.
        SGActivityExecutor.mainActivity().addContentView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void closeAd() {
        // A local copy keeps the view reachable for the source lookup after the field is cleared.
        AdView view = adView;
        ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
        adView = null;
        // The close is reported here because a banner has no FullScreenContentCallback to report
        // it.
        cycle_didClosed(new SGAdCycle.CloseParam(adSource(view.getResponseInfo())));
    }
}
