/*
 * Drives login through the bridge calls, with facebook as the only channel, and answers the
 * Facebook login screen by hand through the started activity's shadow. Each login passes a success
 * key and a fail key one higher, and closureCalls shows which key was answered and with what
 * payload. The test covers an unknown channel, a cancelled screen, and a completed sign-in that
 * also reaches SGLoinExecutor's listeners. It ends with a repeat login answered from the current
 * token without a screen.
 */
package com.welrevio.facebookadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginActivity;
import com.welrevio.TestSupport;
import com.welrevio.core.classs.Login;
import com.welrevio.core.executor.SGLoinExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Static and never cleared, so entries from earlier listen calls stay. A CopyOnWriteArrayList
     * lets the waits read it while the listener adds to it.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /** Records what SGLoinExecutor's listeners hear into heard. */
    static void listen() {
        SGLoinExecutor.registerListener(new SGLoinExecutor.Listener() {
            @Override
            public void onUserLogin(String channel, Login.UserInfo userInfo) {
                heard.add("login:" + channel + ":" + userInfo.uid);
            }

            @Override
            public void onUserLogout(String channel) {
                heard.add("logout:" + channel);
            }
        });
    }

    /**
     * For example, login("facebook", 20) sends success key SGUnity_key:20 and fail key
     * SGUnity_key:21.
     */
    private static String login(String channel, int key) throws Throwable {
        return call("login", "[{\"channel\":\"" + channel + "\",\"success\":\"SGUnity_key:" + key
                + "\",\"fail\":\"SGUnity_key:" + (key + 1) + "\"}]");
    }

    /** The Facebook login screen the monitor fragment started; its result goes back the same way. */
    private static ShadowActivity.IntentForResult loginScreen(ShadowActivity unity) {
        // Waits up to 3 seconds and then takes the intent, so a later
        // getNextStartedActivityForResult no longer finds this screen.
        waitFor(() -> unity.peekNextStartedActivityForResult() != null, 3000);
        ShadowActivity.IntentForResult started = unity.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void loginThroughFacebook() throws Throwable {
        ShadowActivity unity = shadowOf(TestSupport.initSdk());
        listen();
        // The channel list comes back wrapped in an outer array.
        assertEquals("[[\"facebook\"]]", call("getLoginChannels", "[]"));

        login("nope", 10);
        // The unknown channel is answered on its fail key, 11, with the message given when no item
        // can run.
        assertTrue(waitFor(() -> closureCalls("SGUnity_key:11").size() == 1, 3000));
        assertTrue(closureCalls("SGUnity_key:11").get(0).contains("no executable objects"));

        login("facebook", 20);
        // A cancelled screen with no data is answered on fail key 21.
        unity.receiveResult(loginScreen(unity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> closureCalls("SGUnity_key:21").size() == 1, 3000));
        assertTrue(closureCalls("SGUnity_key:21").get(0).contains("用户取消"));

        login("facebook", 5);
        unity.receiveResult(loginScreen(unity).intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginActivity.EXTRA_USER_ID, "1001"));
        assertTrue(waitFor(() -> closureCalls("SGUnity_key:5").size() == 1, 3000));
        assertEquals("[null,\"SGUnity_key:5\",{\"uid\":\"1001\",\"email\":\"\",\"name\":\"\",\"channel\":\"facebook\"}]",
                closureCalls("SGUnity_key:5").get(0));
        assertTrue(waitFor(() -> heard.contains("login:facebook:1001"), 3000));

        // signed in: the current token answers at once, no login screen
        login("facebook", 30);
        assertTrue(waitFor(() -> closureCalls("SGUnity_key:30").size() == 1, 3000));
        assertTrue(closureCalls("SGUnity_key:30").get(0).contains("\"uid\":\"1001\""));
        // No new login screen was started for the repeat login.
        assertNull(unity.getNextStartedActivityForResult());
        // Key 6 is the fail key of the successful login, and it was never called.
        assertTrue(closureCalls("SGUnity_key:6").isEmpty());
    }
}
