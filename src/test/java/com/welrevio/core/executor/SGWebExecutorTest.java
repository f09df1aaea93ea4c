/*
 * Checks that the openSystemWebView bridge call, given a one-element JSON array holding a url,
 * starts an ACTION_VIEW activity carrying that url as its data.
 */
package com.welrevio.core.executor;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.welrevio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SGWebExecutorTest {

    @Test
    public void openSystemWebViewStartsTheBrowser() throws Throwable {
        ShadowActivity unity = shadowOf(TestSupport.startUnity());
        call("openSystemWebView", "[\"https://example.org/news\"]");
        // Waits up to 5 seconds because the activity may be started asynchronously. Peeking leaves
        // the intent in place for getNextStartedActivity to take.
        assertTrue(waitFor(() -> unity.peekNextStartedActivity() != null, 5000));
        Intent intent = unity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/news"), intent.getData());
    }
}
