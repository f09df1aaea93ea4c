// Stand-in for AdMob's MobileAds (Google Mobile Ads SDK): initialization reports the ad networks the
// stand-in serves, on the main thread as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    /** The one adapter this stand-in has: AdMob's own network, which serves every ad. */
    public static final String ADAPTER = MobileAds.class.getName();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            AdapterStatus status = new AdapterStatus(AdapterStatus.State.READY, "Ready",
                    (int) (System.currentTimeMillis() - start));
            listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(ADAPTER, status)));
        });
    }
}
