package com.welrevio.core;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.initSdk;
import static com.welrevio.TestSupport.unityMessages;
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

        // the success closure reaches Unity once the modules are loaded and consent is known, and only once
        initSdk();
        waitFor(() -> false, 500);
        assertEquals(List.of("[null,\"SGUnity_key:init\"]"), closureCalls("SGUnity_key:init"));

        // a closure handed out becomes a native key that Unity can run until it clears it
        String result = call("playAd", "[{\"adType\":\"Video\",\"adLocation\":\"shop\",\"onClose\":\"SGUnity_key:close\"}]");
        String key = JsonParser.parseString(result).getAsJsonArray().get(0).getAsJsonObject().get("close").getAsString();
        assertTrue(key.startsWith("SGNative_key:"));
        assertTrue(waitFor(() -> !unityMessages("executeUnityClosure").isEmpty(), 3000));
        WELREVIOBridge.executeNativeClosure(key, "[]");
        assertTrue(waitFor(() -> !closureCalls("SGUnity_key:close").isEmpty(), 3000));
        WELREVIOBridge.executeClearNativeClosure("[\"" + key + "\"]");
        assertNull(WELREVIOBridge.executeNativeClosure(key, "[]"));
    }
}
