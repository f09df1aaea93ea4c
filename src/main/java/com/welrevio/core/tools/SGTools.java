/*
 * Static helpers: the current time in seconds or milliseconds, Gson conversion to and from JSON
 * with a fresh Gson per call, and typed lookups in raw maps.
 */
package com.welrevio.core.tools;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

public class SGTools {
    public static long getCurrentTime() {
        // Integer division truncates, e.g. 1700 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimeMillis() { return System.currentTimeMillis(); }

    public static <T>T deserializeJson(String json, Type cls) {
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }

    /**
     * Any throwable while parsing, e.g. from malformed JSON, returns errout instead.
     */
    public static  <T>T deserializeJson(String json, Type cls,T errout) {
        Gson gson = new Gson();
        T res;
        try {
            res = gson.fromJson(json, cls);
        } catch (Throwable e) {
            res = errout;
        }

        return res;
    }


    public static String serializeObject(Object obj){
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    public static <T>T getMapValue(Map map, Object key) {
        // A key mapped to null returns null, just like a missing key, and the cast is unchecked; a
        // null map throws, unlike in the overload below.
        if (map.containsKey(key)) {
            return (T)(map.get(key));
        }
        return null;
    }

    public static <T>T getMapValue(Map map, Object key,Class<?> clazz) {
        if (map == null) {
            return null;
        }
        if (map.containsKey(key)) {
            Object v = map.get(key);
            // isInstance is false for null, so a null value or one of another type returns null,
            // e.g. String.class with an Integer value.
            if (clazz.isInstance(v)) {
                return (T)v;
            }
        }
        return null;
    }

    public static String getMapString(Map map,Object key) {
        return SGTools.<String>getMapValue(map,key,String.class);
    }

    public static String getMapString(Map map,Object key, String value) {
        String ret = SGTools.getMapString(map,key);
        // The default covers a missing key, a null value and a non-String value alike.
        if (ret == null) {
            ret = value;
        }
        return ret;
    }

    public static Boolean isEmpty (String input) {
        if (input == null || input.isEmpty()) {
            return true;
        }
        return false;
    }



}
