// Stand-in helper (not an AdMob type): what the rewarded and interstitial stand-ins share. A load
// succeeds for a non-empty ad unit id and fails otherwise; a shown ad reports shown and paid at
// once, and after its duration it ends (rewarded ads grant their reward first) and is dismissed.
// A test can dismiss the ad on screen early with its own call.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;

public abstract class StandInFullScreenAd {
    /** How long a shown ad stays on screen when nobody dismisses it. */
    private static final long DURATION_MS = 1000;
    /** The full-screen ad on screen, null when none is. */
    public static StandInFullScreenAd showing;

    private static final Handler main = new Handler(Looper.getMainLooper());

    public final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(MobileAds.ADAPTER);
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };
    private OnPaidEventListener paidListener;
    private boolean shown;
    private Runnable ending;
    /** The activity the ad was shown over. */
    public Activity activity;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Answers a load on the main thread: an ad for a non-empty ad unit id, an error otherwise. */
    protected static <T> void load(String adUnitId, AdLoadCallback<T> callback, Function<String, T> create) {
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                        "Invalid ad unit id: '" + adUnitId + "'"));
            } else {
                callback.onAdLoaded(create.apply(adUnitId));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    /** Shows the ad once; atEnd runs when it plays to its end, before it is dismissed. */
    protected void present(Activity activity, Runnable atEnd) {
        if (shown || showing != null) {
            callback.onAdFailedToShowFullScreenContent(new AdError(3,
                    shown ? "The ad has already been shown." : "Another full-screen ad is showing."));
            return;
        }
        shown = true;
        showing = this;
        this.activity = activity;
        callback.onAdShowedFullScreenContent();
        if (paidListener != null) {
            paidListener.onPaidEvent(AdValue.impression);
        }
        ending = () -> {
            atEnd.run();
            dismiss();
        };
        main.postDelayed(ending, DURATION_MS);
    }

    /** The user closes the ad; before its end, it ends without what atEnd gives. */
    public void dismiss() {
        main.removeCallbacks(ending);
        showing = null;
        callback.onAdDismissedFullScreenContent();
    }
}
