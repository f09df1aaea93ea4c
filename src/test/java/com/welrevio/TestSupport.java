package com.welrevio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.welrevio.core.WELREVIOBridge;
import com.welrevio.core.executor.SGConfigExecutor;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mironor.ufan.pay4googleplay.MainActivity;

/**
 * Unity's part for the tests: the app is started from the manifest by Robolectric; this starts
 * Unity's activity, calls the bridge as C# does and reads what reaches UnityPlayer.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Creates and resumes MainActivity (the launcher), which sets UnityPlayer.currentActivity. */
    public static MainActivity startUnity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, 10 ms of clock at a time, until cond holds or ms pass; returns cond. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cond.getAsBoolean();
    }

    public static String call(String func, String json) throws Throwable {
        return WELREVIOBridge.executeNativeFunc(func, json);
    }

    /** Messages sent to UnityPlayer.UnitySendMessage for this method name, in order. */
    public static List<String> unityMessages(String method) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) {
                out.add(m[2]);
            }
        }
        return out;
    }

    /** Messages from executeUnityClosure that call the given Unity key ("SGUnity_key:N"). */
    public static List<String> closureCalls(String unityKey) {
        List<String> out = new ArrayList<>();
        for (String msg : unityMessages("executeUnityClosure")) {
            if (msg.contains("\"" + unityKey + "\"")) {
                out.add(msg);
            }
        }
        return out;
    }

    /** Starts Unity's activity and inits the SDK; waits for initSdk's success closure. */
    public static MainActivity initSdk() throws Throwable {
        MainActivity activity = startUnity();
        call("initSdk", "[{\"success\":\"SGUnity_key:init\"}]");
        if (!waitFor(() -> !closureCalls("SGUnity_key:init").isEmpty(), 10000)) {
            throw new AssertionError("initSdk never called its success closure");
        }
        return activity;
    }

    /** The config SGConfigExecutor loaded from the shipped asset, for a test to change. */
    public static JsonObject loadedConfig() throws Exception {
        Field instance = SGConfigExecutor.class.getDeclaredField("instance");
        Field json = SGConfigExecutor.class.getDeclaredField("configJson");
        instance.setAccessible(true);
        json.setAccessible(true);
        return (JsonObject) json.get(instance.get(null));
    }
}
