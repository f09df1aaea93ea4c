/*
 * Checks that the bridge's Adjust functions reach Adjust after initSdk. The adid comes back at
 * once as a JSON array, and the Google ad id comes back through a Unity closure. A custom event
 * token is recorded. The log level from the loaded config is applied each time an AdjustAdapter is
 * built.
 */
package com.welrevio.adjustAdapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.LogLevel;
import com.google.gson.JsonObject;
import com.welrevio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustAdapterTest {

    @Test
    public void adjustCallsReachAdjust() throws Throwable {
        TestSupport.initSdk();

        assertEquals("[\"" + Adjust.getAdid() + "\"]", call("adjust_adid", "[]"));

        call("adjust_googleAdId", "[\"SGUnity_key:gaid\"]");
        assertTrue(waitFor(() -> !closureCalls("SGUnity_key:gaid").isEmpty(), 5000));
        // The closure message holds null first, then the closure key, then the ad id.
        assertEquals("[null,\"SGUnity_key:gaid\",\"" + Adjust.googleAdId + "\"]", closureCalls("SGUnity_key:gaid").get(0));

        // a device without a Google ad id: Adjust answers null and Unity gets ""
        Adjust.googleAdId = null;
        call("adjust_googleAdId", "[\"SGUnity_key:nogaid\"]");
        assertTrue(waitFor(() -> !closureCalls("SGUnity_key:nogaid").isEmpty(), 5000));
        // A null ad id reaches Unity as an empty string, not as JSON null.
        assertEquals("[null,\"SGUnity_key:nogaid\",\"\"]", closureCalls("SGUnity_key:nogaid").get(0));

        call("adjust_event_custom", "[\"abc123\"]");
        assertTrue(waitFor(() -> Adjust.events.size() == 1, 5000));
        assertEquals("abc123", Adjust.events.get(0).eventToken);

        // The configured log level reaches Adjust; one it does not know falls back to INFO.
        JsonObject config = TestSupport.loadedConfig();

        config.addProperty("adjust_log_level", "WARN");
        // loadedConfig returns the live JsonObject the executor holds, so building the adapter
        // again reads the changed value without another init.
        new AdjustAdapter();
        assertEquals(LogLevel.WARN, Adjust.config.logLevel);

        config.addProperty("adjust_log_level", "LOUD");
        new AdjustAdapter();
        // An unknown level name maps to INFO, not to an error.
        assertEquals(LogLevel.INFO, Adjust.config.logLevel);
    }
}
