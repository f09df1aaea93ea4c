/*
 * Runs timers on the main thread, each under a generated key. setTimeout and setInterval store a
 * wrapping task in a shared concurrent map under a fresh "timer_N" key and post it to the main
 * Handler. clearTimer removes both the key and the posted callback. A task runs its work only
 * while its key is still in the map, so clearing from anywhere, including inside the callback,
 * stops it.
 */
package com.welrevio.core.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定时器，回调在主线程执行
 */
public class SGTimer {
    private static final Handler mainHandle = new Handler(Looper.getMainLooper());
    private static final AtomicInteger index = new AtomicInteger(0);
    private static final Map<String, Runnable> timers = new ConcurrentHashMap<>();

    public static String setTimeout(Runnable runnable, long ms) {
        String key = "timer_" + index.incrementAndGet();
        Runnable task = () -> {
            // remove makes a timeout fire at most once and frees its key. A key that was already
            // cleared returns null here, and the work is skipped.
            if (timers.remove(key) != null) {
                runnable.run();
            }
        };
        timers.put(key, task);
        mainHandle.postDelayed(task, ms);
        return key;
    }

    public static String setInterval(Runnable runnable, long delay, long period) {
        String key = "timer_" + index.incrementAndGet();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!timers.containsKey(key)) {
                    return;
                }
                // The next tick is posted before the work runs, so a clearTimer call made inside
                // runnable also removes that new post.
                mainHandle.postDelayed(this, period);
                runnable.run();
            }
        };
        timers.put(key, task);
        mainHandle.postDelayed(task, delay);
        return key;
    }

    public static void clearTimer(String key) {
        if (key == null) {
            return;
        }
        Runnable task = timers.remove(key);
        if (task != null) {
            mainHandle.removeCallbacks(task);
        }
    }
}
