package com.welrevio.admobadapter;

import static com.welrevio.TestSupport.waitFor;
import static com.welrevio.admobadapter.AdmobAdsTest.got;
import static com.welrevio.admobadapter.AdmobAdsTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.gson.Gson;
import com.welrevio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ad unit lists the shipped config lacks, put into the loaded config before the SDK creates its ad
 * objects: a video list whose first unit cannot load and an interstitial list with no loadable unit.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobFallbackTest {

    static void configure(String key, String... units) throws Exception {
        TestSupport.loadedConfig().add(key, new Gson().toJsonTree(units));
    }

    @Test
    public void fallsBackToTheNextAdObject() throws Throwable {
        configure("admob_video", "", "video-b");
        configure("admob_inter", "");
        TestSupport.initSdk();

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
    }
}
