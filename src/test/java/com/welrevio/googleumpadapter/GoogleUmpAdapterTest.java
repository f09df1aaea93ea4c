/*
 * Checks how the UMP adapter turns the IAB TCF values in the default SharedPreferences into a
 * Cmp.Authority. Each case writes IABTCF_gdprApplies and IABTCF_PurposeConsents, then calls
 * initCMPAuthority or reviseCMPAuthority. The flags helper renders the resolved authority as four
 * digits. The two calls are used interchangeably, so each must read the current preferences.
 */
package com.welrevio.googleumpadapter;

import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrevio.TestSupport;
import com.welrevio.core.classs.Cmp;
import com.welrevio.core.tools.SGPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GoogleUmpAdapterTest {
    /** isEEA, then the three consent flags, as 1/0. */
    private static String flags(SGPromise<Cmp.Authority> promise) {
        AtomicReference<Cmp.Authority> got = new AtomicReference<>();
        promise.whenSuccess(got::set);
        // If the promise does not succeed within 3 seconds, got stays null and the field reads
        // below throw, which fails the test.
        waitFor(() -> got.get() != null, 3000);
        Cmp.Authority a = got.get();
        return (a.isEEA ? "1" : "0") + (a.createProfilesForPersonalisedAdvertising ? "1" : "0")
                + (a.useProfilesToSelectPersonalisedAdvertising ? "1" : "0") + (a.measureAdvertisingPerformance ? "1" : "0");
    }

    @Test
    public void readsTheIabTcfValues() {
        TestSupport.startUnity();
        GoogleUmpAdapter ump = new GoogleUmpAdapter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // GDPR absent or not applying: everything granted, whatever the purposes say
        assertEquals("0111", flags(ump.initCMPAuthority()));
        prefs.edit().putInt("IABTCF_gdprApplies", 0).putString("IABTCF_PurposeConsents", "0000000").commit();
        assertEquals("0111", flags(ump.reviseCMPAuthority()));

        // applying: purposes 3, 4 and 7 decide, one flag each
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0001000").commit();
        // Only the fourth character is 1, meaning purpose 4, so of the three consent flags only
        // useProfilesToSelectPersonalisedAdvertising is set: "1010".
        assertEquals("1010", flags(ump.reviseCMPAuthority()));
        prefs.edit().putString("IABTCF_PurposeConsents", "1111110").commit();
        // "1111110" grants purposes 1 to 6, so purposes 3 and 4 set the middle flags, while
        // purpose 7, the last character, is 0.
        assertEquals("1110", flags(ump.initCMPAuthority()));
        // a purposes string shorter than 7: the missing purposes are not granted
        prefs.edit().putString("IABTCF_PurposeConsents", "111").commit();
        assertEquals("1100", flags(ump.reviseCMPAuthority()));
    }
}
