/*
 * Drives the Firebase adapter through bridge calls and reads what reached the FirebaseAnalytics
 * instance: default parameters, a custom event, and ad and role events. Each call finishes
 * asynchronously, so every check polls with waitFor before it reads a value.
 */
package com.welrevio.firebaseadapter;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrevio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAdapterTest {

    /**
     * Polls for up to 5 seconds for an event with this name, then returns the params of the first
     * match, so a repeated name yields the earliest event.
     */
    private static Bundle waitForEvent(FirebaseAnalytics firebase, String name) {
        assertTrue(waitFor(() -> firebase.events.stream().anyMatch(e -> e.name.equals(name)), 5000));
        return firebase.events.stream().filter(e -> e.name.equals(name)).findFirst().get().params;
    }

    @Test
    public void eventsReachFirebase() throws Throwable {
        TestSupport.initSdk();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());

        call("fireBase_default_eventDatas", "[[{\"_name\":\"level\",\"_value\":3}]]");
        assertTrue(waitFor(() -> firebase.defaultEventParameters != null, 5000));
        // The whole number 3 from the JSON is stored as a long, so the expected value must be 3L;
        // an int 3 would not be equal to it.
        assertEquals(3L, firebase.defaultEventParameters.get("level"));

        call("fireBase_event_custom", "[\"stage_clear\",[{\"_name\":\"stage\",\"_value\":\"2-1\"},{\"_name\":\"score\",\"_value\":2.5}]]");
        Bundle stage = waitForEvent(firebase, "stage_clear");
        assertEquals("2-1", stage.get("stage"));
        // Fractional numbers such as 2.5 are kept as doubles and strings such as "2-1" as strings,
        // while whole numbers become longs as shown above.
        assertEquals(2.5, stage.get("score"));

        // nothing else listens to ad and role events, so they become Firebase events
        call("event_AD", "[{\"adEventType\":\"Ads_Show\",\"adLocation\":\"shop\",\"eventDatas\":[{\"_name\":\"network\",\"_value\":\"admob\"}]}]");
        // The ad event is named by adEventType, and adLocation and each eventDatas entry become
        // flat params of the same bundle.
        Bundle ad = waitForEvent(firebase, "Ads_Show");
        assertEquals("shop", ad.get("adLocation"));
        assertEquals("admob", ad.get("network"));

        call("event_Role", "[{\"roleEventType\":\"ROLE_Create\",\"serverID\":\"s1\",\"roleID\":\"r1\",\"roleLevel\":\"7\"}]");
        Bundle role = waitForEvent(firebase, "ROLE_Create");
        assertEquals("s1", role.get("serverID"));
        assertEquals("r1", role.get("roleID"));
        assertEquals("7", role.get("roleLevel"));
    }
}
