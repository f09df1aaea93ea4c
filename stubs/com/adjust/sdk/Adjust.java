// Stand-in for the Adjust attribution SDK's Adjust entry point: keeps the config it was started
// with, counts sessions from resume/pause, makes the adid once when started and keeps it, answers
// the device's Google ad id, and keeps every event, ad revenue, third-party sharing and forget-me
// request it is sent, so a test or the example can read them.
package com.adjust.sdk;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static volatile AdjustConfig config;
    public static volatile String adid;
    /** The device's Google ad id; a test sets null for a device without one. */
    public static volatile String googleAdId = UUID.randomUUID().toString();
    public static volatile int sessions = 0;
    public static volatile boolean resumed = false;
    public static volatile boolean gdprForgotten = false;

    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharings = new CopyOnWriteArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** A resume starts a session. */
    public static void onResume() {
        resumed = true;
        sessions++;
    }

    public static void onPause() {
        resumed = false;
    }

    public static String getAdid() {
        return adid;
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        listener.onGoogleAdIdRead(googleAdId);
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        thirdPartySharings.add(thirdPartySharing);
    }

    public static void gdprForgetMe(Context context) {
        gdprForgotten = true;
    }
}
