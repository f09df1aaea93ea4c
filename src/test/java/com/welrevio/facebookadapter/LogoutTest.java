/*
 * Checks that a Unity logout call on the facebook channel clears the current Facebook access
 * token, calls the success closure once and tells listeners about the logout.
 */
package com.welrevio.facebookadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.welrevio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutThroughFacebook() throws Throwable {
        TestSupport.initSdk();
        // Subscribes through LoginTest so its heard list can be checked for "logout:facebook" at
        // the end.
        LoginTest.listen();
        // A token that never expires is set first, so the assertNull below can only pass if logout
        // cleared it.
        AccessToken.setCurrentAccessToken(new AccessToken("1002", Long.MAX_VALUE));
        call("logout", "[{\"channel\":\"facebook\",\"success\":\"SGUnity_key:7\"}]");
        assertTrue(waitFor(() -> closureCalls("SGUnity_key:7").size() == 1, 3000));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(waitFor(() -> LoginTest.heard.contains("logout:facebook"), 3000));
    }
}
