/*
 * Follows Unity's openWebView call into SGWebActivity. The call starts the activity with the URL
 * as an intent extra, and the page loads it. The WebView's chrome client routes file picks through
 * activity results. Back goes back in the page before finishing, and the close button finishes a
 * second instance.
 */
package com.welrevio.core.activity;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.welrevio.TestSupport;
import com.welrevio.core.databinding.ActivitySgwebBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SGWebActivityTest {

    private static ActivitySgwebBinding bind(Activity activity) {
        // The layout root is the first child of the content view, so binding it reaches the
        // generated views without inflating again.
        return ActivitySgwebBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void openWebViewShowsThePage() throws Throwable {
        ShadowActivity unity = shadowOf(TestSupport.startUnity());
        call("openWebView", "[\"https://example.org/help\"]");
        // The looper is run until a start is recorded. peek leaves the intent in place for
        // getNextStartedActivity.
        assertTrue(waitFor(() -> unity.peekNextStartedActivity() != null, 5000));
        Intent intent = unity.getNextStartedActivity();
        assertEquals(SGWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.org/help", intent.getStringExtra("url"));

        // Built by hand from the captured intent, because Robolectric records started activities
        // without creating them.
        SGWebActivity web = Robolectric.buildActivity(SGWebActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf(bind(web).webview);
        assertEquals("https://example.org/help", page.getLastLoadedUrl());

        // file chooser: a picked file reaches the page, a cancelled pick answers null
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = page.getWebChromeClient();
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Each pass registers a new callback and must get true back, meaning the client takes
            // over the chooser.
            assertTrue(chrome.onShowFileChooser(bind(web).webview, answers::add, new Picker()));
            ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            // The same data Uri goes with both results, so only the result code explains why the
            // second answer is null.
            shadowOf(web).receiveResult(pick.intent, result, new Intent().setData(Uri.parse("content://files/1")));
        }
        assertEquals(Uri.parse("content://files/1"), answers.get(0)[0]);
        assertNull(answers.get(1));

        // back goes back in the page first, then closes
        page.setCanGoBack(true);
        web.onBackPressed();
        // With history present, exactly one page back step happens and the activity stays open.
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // A fresh instance is needed because the first one is already finishing.
        SGWebActivity other = Robolectric.buildActivity(SGWebActivity.class, intent).setup().get();
        bind(other).btnClose.performClick();
        assertTrue(other.isFinishing());
    }

    private static class Picker extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Returns a GET_CONTENT intent for any type, the action the test expects each pick to
         * start.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
