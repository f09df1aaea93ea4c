/*
 * Tests SGAdDelegate's state flags against a fake network handle. The first test shows when each
 * reward type counts as rewarded. The second shows how two delegates linked through
 * SGAd.connectLastDele pass showing state, closes and the reward from the inner delegate up to the
 * outer one. closed is shared by every Net of a test instance, so close calls on both sides are
 * counted together.
 */
package com.welrevio.core.executor.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SGAdDelegateTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in each test.
     */
    private final List<String> closed = new ArrayList<>();

    /** The ad network's side: shows nothing by itself, notes a close. */
    private class Net implements SGAdDelegate.Handle {
        @Override
        public void show(SGAdDelegate dele, SGAdData data) {
        }

        @Override
        public boolean isReady(SGAdDelegate dele) {
            return true;
        }

        @Override
        public void close(SGAdDelegate dele) {
            closed.add("net");
        }
    }

    /**
     * Creates a delegate on the handle and starts a show of the given reward type with empty data.
     * The chained test relies on this reaching the handle's show, where the inner delegate is
     * linked.
     */
    private static SGAdDelegate shown(SGAdEnum.RewardType type, SGAdDelegate.Handle handle) {
        SGAdDelegate dele = new SGAdDelegate(handle);
        dele.show(type, new SGAdData());
        return dele;
    }

    @Test
    public void rewardFollowsItsType() {
        SGAdDelegate onShow = shown(SGAdEnum.RewardType.show, new Net());
        // With RewardType.show, being shown is enough for a reward.
        onShow.setShowed(true, SGAdEnum.AdType.Inter);
        assertTrue(onShow.isReward());

        SGAdDelegate onClick = shown(SGAdEnum.RewardType.click, new Net());
        // With RewardType.click, showing alone does not reward; a click does.
        onClick.setShowed(true, SGAdEnum.AdType.Inter);
        assertFalse(onClick.isReward());
        onClick.setClicked(true);
        assertTrue(onClick.isReward());

        SGAdDelegate watched = shown(SGAdEnum.RewardType.closeNotSkip, new Net());
        // With closeNotSkip, the reward comes only on close, and closing also clears isShowing.
        watched.setShowed(true, SGAdEnum.AdType.Video);
        assertFalse(watched.isReward());
        watched.setClosed(true);
        assertTrue(watched.isReward() && !watched.isShowing());

        SGAdDelegate skipped = shown(SGAdEnum.RewardType.closeNotSkip, new Net());
        // A skip before the close withholds the reward even though the ad closed.
        skipped.setSkiped(true);
        skipped.setClosed(true);
        assertFalse(skipped.isReward());
    }

    @Test
    public void chainedDelegatesPassEventsAndRewardUp() {
        SGAdDelegate inner = new SGAdDelegate(new Net());
        SGAdDelegate outer = shown(SGAdEnum.RewardType.closeNotSkip, new Net() {
            @Override
            public void show(SGAdDelegate dele, SGAdData data) {
                // Links inner behind outer, then shows inner with outer's reward type, which here
                // is closeNotSkip.
                new SGAd(inner).connectLastDele(dele, false);
                inner.show(dele.getRewardType(), data);
            }
        });
        List<String> seen = new ArrayList<>();
        outer.registerCycle(new SGAd.Cycle() {
            @Override
            public void onReward() {
                seen.add("reward");
            }

            @Override
            public void onClose() {
                seen.add("close");
            }
        });

        // Only the last delegate rewards; its events and its reward reach the first one.
        inner.setShowed(true, SGAdEnum.AdType.Video);
        // Inner's showed state is visible on outer, but no reward is given while the ad is still
        // open.
        assertTrue(outer.isShowed() && !outer.isReward());
        outer.close();
        // Closing the outer delegate reached both handles, so "net" is recorded twice.
        assertEquals(List.of("net", "net"), closed);
        inner.setClosed(true);
        // Runs anything posted to the main looper before the final state and callbacks are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(inner.isReward() && outer.isReward() && outer.isClosed() && !outer.isShowing());
        // The cycle hears the reward before the close.
        assertEquals(List.of("reward", "close"), seen);
    }
}
