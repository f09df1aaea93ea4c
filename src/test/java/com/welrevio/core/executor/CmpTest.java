/*
 * Checks the consent bridge from preferences to listeners and Adjust. IAB TCF values are committed
 * to the default shared preferences before initSdk, so the first cmp_authority read already
 * reflects them. A revised purpose string followed by cmp_resetSetting is then pushed to the
 * registered listener and to one new Adjust third-party sharing. A second reset with nothing
 * changed notifies no one, and cmp_forgetMe finally reaches Adjust's forgotten flag.
 */
package com.welrevio.core.executor;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.welrevio.TestSupport;
import com.welrevio.core.classs.Cmp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CmpTest {
    @Test
    public void consentReadRevisedAndForgotten() throws Throwable {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // In the IAB TCF string each character is one purpose's consent, counting from purpose 1.
        // In 1110001, purposes 3, 4 and 7 read 1, 0 and 1, which the three flags in the expected
        // answer mirror.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1110001").commit();
        TestSupport.initSdk();
        assertEquals("[{\"isEEA\":true,\"createProfilesForPersonalisedAdvertising\":true,"
                        + "\"useProfilesToSelectPersonalisedAdvertising\":false,\"measureAdvertisingPerformance\":true}]",
                call("cmp_authority", "[]"));

        List<Cmp.Authority> heard = new CopyOnWriteArrayList<>();
        // The wait below expects two entries, the second being the revised consent, so heard holds
        // one entry before the reset's notification.
        SGCMPExecutor.registerListener(heard::add);
        // Baseline count, so the later checks count only the sharings this test causes.
        int sharings = Adjust.thirdPartySharings.size();

        prefs.edit().putString("IABTCF_PurposeConsents", "1111111").commit();
        call("cmp_resetSetting", "[]");
        assertTrue(waitFor(() -> heard.size() == 2, 3000));
        assertTrue(heard.get(1).useProfilesToSelectPersonalisedAdvertising);
        assertTrue(waitFor(() -> Adjust.thirdPartySharings.size() == sharings + 1, 3000));
        // The first sharing added after the baseline sits at index sharings. With every purpose
        // now 1, all three google_dma options are 1.
        Map<String, String> dma = Adjust.thirdPartySharings.get(sharings).granularOptions.get("google_dma");
        assertEquals("{eea=1, ad_personalization=1, ad_user_data=1}", dma.toString());

        // nothing changed: nobody is told again
        call("cmp_resetSetting", "[]");
        // The condition is never true, so this only pauses 300 ms to give a stray notification
        // time to arrive before the counts are checked.
        waitFor(() -> false, 300);
        assertEquals(2, heard.size());
        assertEquals(sharings + 1, Adjust.thirdPartySharings.size());

        call("cmp_forgetMe", "[]");
        assertTrue(waitFor(() -> Adjust.gdprForgotten, 3000));
    }
}
