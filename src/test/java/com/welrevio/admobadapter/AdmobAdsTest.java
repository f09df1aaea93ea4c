/*
 * Drives Unity's ad calls through the bridge and checks closures, statistics events, ad revenue
 * and the banner's view lifecycle. A listener registered before initSdk collects every ad
 * statistics event. play builds playAd arguments whose closure keys share one prefix, got reads
 * the closure messages for a key, and ready asks isReadyAd. The test plays a rewarded video to its
 * end, another dismissed early, an interstitial and a banner, and waits for readiness wherever the
 * next play needs a loaded ad.
 */
package com.welrevio.admobadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.welrevio.TestSupport;
import com.welrevio.core.WELREVIOBridge;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGStatisticsExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Unity's ad calls with the shipped config: a video, an interstitial and a banner unit. */
@RunWith(RobolectricTestRunner.class)
public class AdmobAdsTest {
    /**
     * These unit ids are matched as substrings of the revenue closure messages below.
     */
    static final String VIDEO_UNIT = "ca-app-pub-3940256099942544/5224354917";
    static final String BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";

    /** playAd with closure keys named after p; returns the bridge's result. */
    static String play(String type, String p) throws Throwable {
        // Written with single quotes and converted afterwards, so for p "v" the keys are
        // SGUnity_key:vShow, vReward, vClose and vError.
        return call("playAd", ("[{'adType':'" + type + "','adLocation':'shop','onShow':'SGUnity_key:" + p
                + "Show','onReward':'SGUnity_key:" + p + "Reward','onClose':'SGUnity_key:" + p
                + "Close','onError':'SGUnity_key:" + p + "Error'}]").replace('\'', '"'));
    }

    static List<String> got(String key) {
        return closureCalls("SGUnity_key:" + key);
    }

    static boolean ready(String type) {
        try {
            return "[true]".equals(call("isReadyAd", "[\"" + type + "\"]"));
        } catch (Throwable t) {
            // Rethrown unchecked so that ready can serve inside the BooleanSupplier given to
            // waitFor.
            throw new AssertionError(t);
        }
    }

    @Test
    public void playsVideoInterAndBannerThroughBridge() throws Throwable {
        List<Statist.EventAd> events = new CopyOnWriteArrayList<>();
        // Registered before initSdk, so the list already holds events when the first ad plays.
        SGStatisticsExecutor.registerListener(new SGStatisticsExecutor.Listener() {
            @Override
            public void onEvent_ad(Statist.EventAd ad) {
                events.add(ad);
            }
        });
        Activity activity = TestSupport.initSdk();
        call("setAdRevenueClosure", "[\"SGUnity_key:paid\"]");
        // Plays start only after both types report ready, so the checks below do not race the
        // first loads.
        assertTrue(waitFor(() -> ready("Video") && ready("Banner"), 5000));

        // A video played to its end: shown, rewarded, closed, paid; it loads again.
        assertTrue(play("Video", "v").matches("\\[\\{\"close\":\"SGNative_key:\\d+\"}]"));
        assertTrue(waitFor(() -> !got("vClose").isEmpty(), 5000));
        String data = "{\"adType\":\"Video\",\"adLocation\":\"shop\"}";
        for (String key : new String[]{"vShow", "vReward", "vClose"}) {
            assertEquals(1, got(key).size());
            assertTrue(got(key).get(0).contains(data));
        }
        assertTrue(got("vError").isEmpty());
        // Expects an Ads_Click event for this location whose first event data value is Boolean
        // true.
        assertTrue(events.stream().anyMatch(e -> e.adEventType == Statist.AdEventType.Ads_Click
                && "shop".equals(e.adLocation) && Boolean.TRUE.equals(e.eventDatas[0]._value)));
        // Show and complete may arrive after the close closure, so they are awaited rather than
        // asserted at once.
        assertTrue(waitFor(() -> events.stream().filter(e -> "shop".equals(e.adLocation)).map(e -> e.adEventType)
                .toList().containsAll(List.of(Statist.AdEventType.Ads_Show, Statist.AdEventType.Ads_Complete)), 2000));
        String paid = got("paid").get(0);
        assertTrue(paid, paid.contains("\"channel\":\"admob\"") && paid.contains(VIDEO_UNIT)
                && paid.contains("\"price\":0.0025") && paid.contains("\"currency\":\"USD\""));
        assertEquals("admob_sdk", Adjust.adRevenues.get(0).source);
        // A finished video must load again before the next play.
        assertTrue(waitFor(() -> ready("Video"), 5000));

        // Dismissed before its reward: closed without a reward.
        play("Video", "d");
        assertTrue(waitFor(() -> !got("dShow").isEmpty(), 5000));
        // Dismissing the ad that is showing before it rewards is what makes this play close
        // without vReward.
        StandInFullScreenAd.showing.dismiss();
        assertTrue(waitFor(() -> !got("dClose").isEmpty(), 5000));
        assertTrue(got("dReward").isEmpty());

        // An interstitial shows and closes by itself.
        play("Inter", "i");
        assertTrue(waitFor(() -> !got("iClose").isEmpty(), 5000));
        assertEquals(1, got("iShow").size());

        // The banner shows, pays and stays in the activity until Unity runs the close key.
        String close = play("Banner", "b").split("\"")[3];
        assertTrue(waitFor(() -> !got("bShow").isEmpty(), 5000));
        assertTrue(waitFor(() -> got("paid").stream().anyMatch(p -> p.contains(BANNER_UNIT)), 2000));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is taken to be the last child added to the content view.
        AdView view = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(view.isAttachedToWindow() && got("bClose").isEmpty());
        // Running the native close key as Unity would is what detaches and destroys the banner and
        // then fires bClose.
        WELREVIOBridge.executeNativeClosure(close, "[]");
        assertTrue(waitFor(() -> !got("bClose").isEmpty(), 5000));
        assertTrue(content.indexOfChild(view) < 0 && view.isDestroyed());
        assertTrue(got("bError").isEmpty());
    }
}
