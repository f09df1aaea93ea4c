/*
 * Loads a JSON object from the app's assets into configJson and exposes typed lookups over it
 * through static methods. Every lookup goes through getValue, which converts one top-level key
 * with Gson. It yields null when the file did not load, the key is absent or conversion fails, and
 * the overloads that take a default replace that null. The isDebug key is read eagerly into the
 * debug field.
 */
package com.welrevio.core.executor;

import android.content.res.AssetManager;

import com.welrevio.core.tools.SGLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

/**
 * Reads assets/welrevioConfig.json once, when the static instance is built, so
 * SGApplicationExecutor.getApplication() must already return the application by then.
 */
public class SGConfigExecutor {
    static private String TAG = "SGConfigExecutor";
    static private final SGConfigExecutor instance = new SGConfigExecutor();

    private JsonObject configJson;
    public boolean debug = false;

    private SGConfigExecutor() {
        try {
            AssetManager assetManager = SGApplicationExecutor.getApplication().getAssets();
            InputStream inputStream = assetManager.open("welrevioConfig.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            // Any read or parse failure is caught below and logged, leaving configJson null and
            // debug false, so later lookups return null or their defaults.
            JsonElement element = JsonParser.parseString(sb.toString());
            if (element.isJsonObject()) {
                this.configJson = element.getAsJsonObject();
            }
            JsonElement isDebugEle = this.configJson.get("isDebug");
            // Gson's getAsBoolean gives true for a boolean true or for the string "true" in any
            // letter case; other primitives such as 1 read as false.
            if (isDebugEle != null && isDebugEle.isJsonPrimitive()) {
                this.debug = isDebugEle.getAsBoolean();
            }
        } catch (Exception e) {
            SGLog.error(TAG, "load welrevioConfig.json err:" + e.getMessage());
        }
    }

    public static String getSGAppid() {
        return getStringValue("sgAppid");
    }

    public static boolean isDebug() {
        return instance.debug;
    }

    public static String getOpenServerUrl() {
        return getServerUrl() + "/open";
    }

    public static String getServerUrl() {
        return getStringValue(
                "server_url",
                "https://platform.game-sdk.example"
        )
                .replaceAll("/+$", "");
    }

    public static <T> T getValue(String key, Type type) {
        JsonObject thisObject = instance.configJson;
        if (thisObject == null) {
            return null;
        }
        JsonElement jsonValue = thisObject.get(key);
        if (jsonValue == null) {
            return null;
        }
        T resultVal = null;
        try {
            // A new Gson instance is built for each lookup; a JSON null converts to null, so it is
            // treated like a missing key and the default applies.
            resultVal = new Gson().fromJson(jsonValue, type);
        } catch (Exception e) {
            SGLog.warn(TAG, "Key fromJson err:" + e.getMessage());
        }
        return resultVal;
    }

    public static <T> T getValue(String key, Type type, T defaultValue) {
        T resultVal = getValue(key, type);
        if (resultVal == null) {
            return defaultValue;
        }
        return resultVal;
    }

    public static String getStringValue(String key) {
        return getValue(key, String.class);
    }

    public static String getStringValue(String key, String defaultValue) {
        String resultVal = getStringValue(key);
        if (resultVal == null) {
            return defaultValue;
        }
        return resultVal;
    }
}
