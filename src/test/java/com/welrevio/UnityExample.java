package com.welrevio;

import static com.welrevio.TestSupport.call;
import static com.welrevio.TestSupport.closureCalls;
import static com.welrevio.TestSupport.startUnity;
import static com.welrevio.TestSupport.waitFor;

import com.unity3d.player.UnityPlayer;
import com.welrevio.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Unity's part and no more. Robolectric starts the app from the manifest; this creates
 * Unity's activity, starts the platform-server stand-in, inits the SDK and asks its version.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.welrevio.UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void unityStartsTheSdk() throws Throwable {
        PlatformServer server = new PlatformServer().start(18080);
        startUnity();
        System.out.println("initSdk -> " + call("initSdk", "[{\"success\":\"SGUnity_key:1\"}]"));
        if (!waitFor(() -> !closureCalls("SGUnity_key:1").isEmpty(), 10000)) {
            throw new AssertionError("initSdk's success closure never reached Unity");
        }
        System.out.println("getSdkVersion -> " + call("getSdkVersion", "[]"));
        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
        server.stop();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
