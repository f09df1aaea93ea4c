package com.welrevio.core.tools;

import android.util.Log;

import com.welrevio.core.executor.SGConfigExecutor;

/**
 * Every tag gets the "WELREVIO." prefix. info logs only in debug mode; the other methods always log.
 */
public class SGLog {
    private final static String TAG = "WELREVIO.";
    public static void Show(String tag, String param) {
        // Concatenating with "" turns a null message into "null".
        Log.d(TAG + tag,"" + param);
    }

    public static void info(String tag, String param) {
        if(SGConfigExecutor.isDebug()) {
            Log.d(TAG + tag,"" + param);
        }
    }

    public static void warn(String tag, String param) {
        Log.w(TAG + tag,"" + param);
    }

    public static void error(String tag, String param) {
        Log.e(TAG + tag,"" + param);
    }
}
