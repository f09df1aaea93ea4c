package com.welrevio.core;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.initSdk;
import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WELREVIOBridgeTest {

    @Test
    public void unityCallsReachTheSdkAndClosuresGoBothWays() throws Throwable {
        assertEquals("[\"1.0.14.0\"]", call("getSdkVersion", "[]"));
        assertNull(call("getSdkVersion", "{}"));
        assertThrows(IllegalArgumentException.class, () -> call("noSuchFunction", "[]"));
        assertThrows(IllegalArgumentException.class, () -> call("getSdkVersion", "[1]"));

        // modules start only once Unity's activity exists; the success closure reaches Unity once the
        // modules are loaded and consent is known, and only once
        assertEquals("[[]]", call("getLoginChannels", "[]"));
        initSdk();
        assertEquals("[[\"facebook\"]]", call("getLoginChannels", "[]"));
        waitFor(() -> false, 500);
        assertEquals(List.of("[null,\"SGUnity_key:init\"]"), closureCalls("SGUnity_key:init"));

        // a closure handed out becomes a native key that Unity runs until it clears it (the banner
        // test sees a run close its ad); a cleared key is unknown
        String result = call("playAd", "[{\"adType\":\"Video\",\"adLocation\":\"shop\"}]");
        String key = JsonParser.parseString(result).getAsJsonArray().get(0).getAsJsonObject().get("close").getAsString();
        assertTrue(key.startsWith("SGNative_key:"));
        assertNull(WELREVIOBridge.executeNativeClosure(key, "[]"));
        WELREVIOBridge.executeClearNativeClosure("[\"" + key + "\"]");
        assertNull(WELREVIOBridge.executeNativeClosure(key, "[]"));
    }
}
