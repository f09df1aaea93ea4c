/*
 * Plugs the Google Mobile Ads SDK into the SG ad framework. initModule starts the SDK on the main
 * activity, logs each mediation adapter's state, reports success to the framework listener, and
 * then forwards main-activity resume and pause to IronSource. getAllAdObjectClass names the ad
 * object classes this module supplies, and moduleName gives its key "admob".
 */
package com.welrevio.admobadapter;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ironsource.mediationsdk.IronSource;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.module.SGAdBase;
import com.welrevio.core.module.SGAdObjBase;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;

import java.util.Map;

public class AdmobAdapter extends SGAdBase {
    private static final String TAG = "AdmobAdapter";

    @Override
    public void onInitModule() {
        // This only logs; the SDK is started in initModule.
        SGLog.info(TAG, "onInitModule");
    }

    @Override
    protected void initModule(SGModuleBase.Listener listener) {
        SGLog.info(TAG, "initModule");
        MobileAds.initialize(SGActivityExecutor.mainActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The status map is keyed by adapter class name and is only logged, so an adapter
                // that failed or is not ready does not stop the module from reporting success.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                    String adapterClass = entry.getKey();
                    AdapterStatus status = entry.getValue();

                    SGLog.info(TAG, "=================== " + adapterClass + "===================");
                    SGLog.info(TAG, status.getInitializationState().toString());
                    SGLog.info(TAG, String.format("Description: %s, Latency: %d", status.getDescription(), status.getLatency()));
                }

                // Success is signalled inside the completion callback, so the framework waits for
                // SDK start-up, not just for the initialize call to return.
                listener.onInitSuccess();

                // Lifecycle forwarding is registered only after start-up completes, so a pause or
                // resume before then is not passed to IronSource.
                SGActivityExecutor.registerListener(new SGActivityExecutor.Listener() {
                    @Override
                    public void onMainActivityResume(Activity activity) {
                        IronSource.onResume(activity);
                    }

                    @Override
                    public void onMainActivityPause(Activity activity) {
                        IronSource.onPause(activity);
                    }
                });
            }
        });
    }

    @Override
    public Class<? extends SGAdObjBase>[] getAllAdObjectClass() {
        return new Class[]{
                AdmobVideo.class,
                AdmobInter.class,
                AdmobBanner.class,
        };
    }

    @Override
    public String moduleName() {
        return "admob";
    }
}
