/*
 * Tests the GameAnalytics adapter in two ways: through bridge calls after full SDK init, and by
 * calling adapter methods directly and reading the static GameAnalytics event lists. The first
 * test covers the user id, remote configs, a design event and an error log. The second pins how
 * event parts are joined and which log levels become error events.
 */
package com.welrevio.gameanalyticsadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GameAnalytics;
import com.welrevio.TestSupport;
import com.welrevio.core.executor.SGStorageExecutor;
import com.welrevio.core.executor.SGUserExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameAnalyticsAdapterTest {

    @Test
    public void callsReachGameAnalytics() throws Throwable {
        TestSupport.initSdk();
        // the user id is the stored one, so the next app start reads the same
        assertEquals(SGUserExecutor.getUUID(), GameAnalytics.userId);
        assertEquals(GameAnalytics.userId, SGStorageExecutor.getStorage("SGUserExecutor.uuid"));

        // Remote configs report not ready until GameAnalytics.remoteConfigs is set, and after that
        // values are read by key.
        assertEquals("[false]", call("gameAnalytics_isRemoteConfigsReady", "[]"));
        GameAnalytics.remoteConfigs = Collections.singletonMap("difficulty", "hard");
        assertEquals("[true]", call("gameAnalytics_isRemoteConfigsReady", "[]"));
        assertEquals("[\"hard\"]", call("gameAnalytics_getRemoteConfigsValueAsString", "[\"difficulty\"]"));

        // The arguments are the event id, its parts and the value as a string: "lvl" and ["a","b"]
        // join with colons into "lvl:a:b", and "2.5" is parsed to 2.5.
        call("gameAnalytics_event_custom", "[\"lvl\",[\"a\",\"b\"],\"2.5\"]");
        assertTrue(waitFor(() -> GameAnalytics.designEvents.stream().anyMatch(e -> e.eventId.equals("lvl:a:b")), 5000));
        GameAnalytics.DesignEvent event = GameAnalytics.designEvents.stream().filter(e -> e.eventId.equals("lvl:a:b")).findFirst().get();
        assertEquals(2.5, event.value, 0);

        // event_Log takes a level and a message, and level 4 becomes an Error event.
        call("event_Log", "[4,\"boom\"]");
        assertTrue(waitFor(() -> GameAnalytics.errorEvents.stream().anyMatch(e -> e.message.equals("boom")), 5000));
        assertEquals(GAErrorSeverity.Error, GameAnalytics.errorEvents.stream().filter(e -> e.message.equals("boom")).findFirst().get().severity);
    }

    @Test
    public void eventCustomAndLogLevelRules() {
        GameAnalyticsAdapter adapter = new GameAnalyticsAdapter();
        // The lists are static and shared across tests, so they are cleared to make the indexes
        // below start at 0.
        GameAnalytics.designEvents.clear();
        GameAnalytics.errorEvents.clear();

        adapter.event_custom("lvl", new String[]{"a", "b"}, null);
        adapter.event_custom("lvl", null, "x");
        // A null value gives a null event value. Null parts give just the id, with value 0.0 even
        // for the unparsable "x". Of five parts, only the first four are joined, giving
        // "e:1:2:3:4".
        adapter.event_custom("e", new String[]{"1", "2", "3", "4", "5"}, "1");
        assertEquals("lvl:a:b", GameAnalytics.designEvents.get(0).eventId);
        assertNull(GameAnalytics.designEvents.get(0).value);
        assertEquals("lvl", GameAnalytics.designEvents.get(1).eventId);
        assertEquals(0.0, GameAnalytics.designEvents.get(1).value, 0);
        assertEquals("e:1:2:3:4", GameAnalytics.designEvents.get(2).eventId);

        // Level 1 makes no error event, 3 becomes Warning and 5 becomes Critical, so exactly two
        // events result.
        adapter.onEvent_log(1, "info");
        adapter.onEvent_log(3, "warn");
        adapter.onEvent_log(5, "fatal");
        assertEquals(2, GameAnalytics.errorEvents.size());
        assertEquals(GAErrorSeverity.Warning, GameAnalytics.errorEvents.get(0).severity);
        assertEquals(GAErrorSeverity.Critical, GameAnalytics.errorEvents.get(1).severity);
    }
}
