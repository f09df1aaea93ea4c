/*
 * Checks that destroying the main activity reaches a listener registered with SGActivityExecutor,
 * which receives that same activity instance.
 */
package com.welrevio.core.executor;

import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import mironor.ufan.pay4googleplay.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SGActivityExecutorTest {

    @Test
    public void destroyingUnitysActivityReachesTheListeners() {
        ActivityController<MainActivity> unity = Robolectric.buildActivity(MainActivity.class).setup();
        // Called after the activity is set up and before the listener is registered; its result is
        // discarded.
        SGActivityExecutor.mainActivity();
        AtomicReference<Activity> destroyed = new AtomicReference<>();
        SGActivityExecutor.registerListener(new SGActivityExecutor.Listener() {
            @Override
            public void onMainActivityDestroyed(Activity activity) {
                destroyed.set(activity);
            }
        });
        // Runs the full pause, stop and destroy sequence. The wait compares by identity with the
        // controller's activity and allows up to 2 seconds for the notification to arrive.
        unity.pause().stop().destroy();
        assertTrue(waitFor(() -> destroyed.get() == unity.get(), 2000));
    }
}
