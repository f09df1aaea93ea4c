package com.welrevio.admobadapter;

import static com.welrevio.TestSupport.waitFor;
import static com.welrevio.admobadapter.AdmobAdsTest.got;
import static com.welrevio.admobadapter.AdmobAdsTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welrevio.TestSupport;
import com.welrevio.core.WELREVIOBridge;
import com.welrevio.core.executor.SGConfigExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Ad unit lists the shipped config lacks, put into the loaded config before the SDK creates its ad
 * objects: a video list whose first unit cannot load, an interstitial list with no loadable unit and
 * a banner unit.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobFallbackBannerTest {

    static void configure(String key, String... units) throws Exception {
        Field instance = SGConfigExecutor.class.getDeclaredField("instance");
        Field json = SGConfigExecutor.class.getDeclaredField("configJson");
        instance.setAccessible(true);
        json.setAccessible(true);
        ((JsonObject) json.get(instance.get(null))).add(key, new Gson().toJsonTree(units));
    }

    @Test
    public void fallsBackAndShowsBannerUntilClosed() throws Throwable {
        configure("admob_video", "", "video-b");
        configure("admob_inter", "");
        configure("admob_banner", "banner-a");
        Activity activity = TestSupport.initSdk();

        // The first video unit cannot load: the second one shows, and no error reaches Unity.
        play("Video", "v");
        assertTrue(waitFor(() -> !got("vShow").isEmpty(), 5000));
        assertEquals("video-b", StandInFullScreenAd.showing.adUnitId);
        assertTrue(waitFor(() -> !got("vClose").isEmpty(), 5000));
        assertTrue(got("vError").isEmpty());

        // No loadable interstitial: onError carries the load error.
        play("Inter", "i");
        assertTrue(waitFor(() -> !got("iError").isEmpty(), 5000));
        assertTrue(got("iError").get(0), got("iError").get(0).contains("Invalid ad unit id"));
        assertTrue(got("iShow").isEmpty());

        // The banner stays in the activity until Unity runs the close key.
        String close = play("Banner", "b").split("\"")[3];
        assertTrue(waitFor(() -> !got("bShow").isEmpty(), 5000));
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdView view = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(view.isAttachedToWindow() && got("bClose").isEmpty());
        WELREVIOBridge.executeNativeClosure(close, "[]");
        assertTrue(waitFor(() -> !got("bClose").isEmpty(), 5000));
        assertTrue(content.indexOfChild(view) < 0 && view.isDestroyed());
        assertTrue(got("bError").isEmpty());
    }
}
