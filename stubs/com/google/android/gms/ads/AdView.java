// Stand-in for AdMob's AdView (banner): loads like the full-screen stand-ins (on the main thread; a
// non-empty ad unit id loads, an empty one fails) and, once loaded, reports its impression and what
// it paid when it is added to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean impressed;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.getWidth() * density));
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Ignores the request and answers on the main looper, unlike AdMob, which fetches the ad over
     * the network.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                        "Invalid ad unit id: '" + adUnitId + "'"));
                return;
            }
            responseInfo = new ResponseInfo(MobileAds.ADAPTER);
            adListener.onAdLoaded();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An impression is reported only if the load finished before the view was attached,
        // whereas AdMob counts the ad once it is visible.
        if (responseInfo != null && !impressed) {
            impressed = true;
            adListener.onAdImpression();
            if (paidListener != null) {
                paidListener.onPaidEvent(AdValue.impression);
            }
        }
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
