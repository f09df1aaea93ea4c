package com.welrevio.firebaseadapter;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGApplicationExecutor;
import com.welrevio.core.executor.SGFirebaseExecutor;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;

/**
 * Hands event data to Firebase Analytics as Bundles. It is also the listener for the ad and role
 * statistics events: each is logged as a Firebase event named after its type.
 */
public class FirebaseAdapter extends SGModuleBase implements SGFirebaseExecutor.Handle,
        SGStatisticsExecutor.Listener {
    private static final String TAG = "FirebaseAdapter";

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onInitModule() {
        SGLog.info(TAG, "onInitModule");
        firebaseAnalytics = FirebaseAnalytics.getInstance(SGApplicationExecutor.getApplication());

        SGFirebaseExecutor.registerHandle(this);
        SGStatisticsExecutor.registerListener(this);
    }

    @Override
    public String moduleName() {
        return "firebase";
    }

    @Override
    public void setDefaultEventDatas(Statist.EventData[] datas) {
        firebaseAnalytics.setDefaultEventParameters(toBundle(datas));
    }

    @Override
    public void event_custom(String eventName, Statist.EventData[] datas) {
        firebaseAnalytics.logEvent(eventName, toBundle(datas));
    }

    @Override
    public void onEvent_ad(Statist.EventAd ad) {
        // e.g. Ads_Show with adLocation and the ad's event data
        Bundle bundle = toBundle(ad.eventDatas);
        putValue(bundle, "adLocation", ad.adLocation);
        firebaseAnalytics.logEvent(ad.adEventType.name(), bundle);
    }

    @Override
    public void onEvent_role(Statist.EventRole role) {
        Bundle bundle = new Bundle();
        putValue(bundle, "serverID", role.serverID);
        putValue(bundle, "serverName", role.serverName);
        putValue(bundle, "roleID", role.roleID);
        putValue(bundle, "roleName", role.roleName);
        putValue(bundle, "roleLevel", role.roleLevel);
        putValue(bundle, "shimmerId", role.shimmerId);
        firebaseAnalytics.logEvent(role.roleEventType.name(), bundle);
    }

    private static Bundle toBundle(Statist.EventData[] datas) {
        Bundle bundle = new Bundle();
        if (datas != null) {
            for (Statist.EventData data : datas) {
                putValue(bundle, data._name, data._value);
            }
        }
        return bundle;
    }

    /**
     * Firebase takes text, long and double parameters. Numbers from Unity's JSON arrive as double,
     * so a whole number is sent as long (3.0 -> 3); anything else that is not a number is sent as
     * its text, and null values are left out.
     */
    private static void putValue(Bundle bundle, String key, Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number)) {
                bundle.putLong(key, (long) number);
            } else {
                bundle.putDouble(key, number);
            }
        } else if (value != null) {
            bundle.putString(key, value.toString());
        }
    }
}
