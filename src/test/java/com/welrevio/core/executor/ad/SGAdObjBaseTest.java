/*
 * Drives SGAdObjBase through a scripted subclass whose network calls only count requests and whose
 * helpers feed load, show, fail and close events into the base class's cycle. One object is walked
 * through a first show, a second one refused while busy, then load, play, show and close. After
 * that come a second load ending in a show failure and a third show. The main looper is idled
 * after events so posted work runs before the checks.
 */
package com.welrevio.core.executor.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welrevio.core.SGError;
import com.welrevio.core.module.SGAdObjBase;
import com.welrevio.core.module.SGModuleBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SGAdObjBaseTest {

    /** An ad object whose network is the test: it counts requests and reports what the test says. */
    static class TestAd extends SGAdObjBase {
        /**
         * loads counts loadAd requests and plays counts playAd requests; the test reads both to
         * see what the base class asked the network for.
         */
        int loads;
        int plays;

        TestAd() {
            // Created with the name "unit", a null second argument and the ordinary load type, the
            // only type getSupportLoadTypes reports.
            super("unit", null, SGAdEnum.LoadType.ordinary);
        }

        @Override
        protected void loadAd() {
            loads++;
        }

        @Override
        protected void playAd(SGAdData data) {
            plays++;
        }

        void loaded() {
            cycle_loadSuccess();
        }

        void showed() {
            cycle_showSuccess(new SGAdCycle.ShowParam("net"));
        }

        void failed(String msg) {
            cycle_showFailed(new SGError(msg));
        }

        @Override
        protected void closeAd() {
            cycle_didClosed(new SGAdCycle.CloseParam("net"));
        }

        @Override
        protected void initAd(SGModuleBase.Listener listener) {
            // Initialization succeeds at once, so shows are not held back waiting for init.
            listener.onInitSuccess();
        }

        @Override
        public SGAdEnum.AdType getAdType() {
            return SGAdEnum.AdType.Inter;
        }

        @Override
        protected SGAdEnum.LoadType[] getSupportLoadTypes() {
            return new SGAdEnum.LoadType[]{SGAdEnum.LoadType.ordinary};
        }
    }

    /**
     * Each call makes a fresh SGAd and records show, close and the message of the last error in
     * the list. The list can keep filling after return, as the first one does.
     */
    private static List<String> show(TestAd ad) {
        List<String> seen = new ArrayList<>();
        SGAd sgAd = ad.createSGAd();
        sgAd.registerCycle(new SGAd.Cycle() {
            @Override
            public void onShow(SGAdEnum.AdType adType) {
                seen.add("show");
            }

            @Override
            public void onClose() {
                seen.add("close");
            }

            @Override
            public void onError(SGError[] errors) {
                seen.add(errors[errors.length - 1].errMsg);
            }
        });
        sgAd.show(new SGAdData());
        shadowOf(getMainLooper()).idle();
        return seen;
    }

    @Test
    public void oneShowAtATimeAndStatesMoveForward() {
        TestAd ad = new TestAd();
        // Construction alone requests no load.
        assertEquals(0, ad.loads);
        List<String> first = show(ad);
        // The first show triggered one load, and nothing has played yet because no load result has
        // arrived.
        assertEquals(1, ad.loads);
        // A show while the first is still pending gets an error at once, and the busy message is
        // its only event.
        assertEquals(List.of("广告正在播放中..."), show(ad));

        ad.loaded();
        shadowOf(getMainLooper()).idle();
        // Load success plays the pending show exactly once.
        assertTrue(ad.isReady() && ad.plays == 1);
        ad.showed();
        ad.closeAd();
        // A show event and a failure arriving after the close reach no one: the first list ends
        // with show and close.
        ad.showed();
        ad.failed("late");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("show", "close"), first);

        // After Close a new show loads again (ordinary); a show failure ends it and frees the object.
        List<String> second = show(ad);
        ad.loaded();
        shadowOf(getMainLooper()).idle();
        ad.failed("no fill");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("no fill"), second);
        List<String> third = show(ad);
        // A third show after the failure requests a new load, making three in all, and hears
        // nothing yet.
        assertTrue(third.isEmpty() && ad.loads == 3);
    }
}
