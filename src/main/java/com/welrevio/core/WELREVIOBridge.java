/*
 * Two-way call bridge between this Java layer and Unity that exchanges JSON strings. Unity calls
 * executeNativeFunc to run a WELREVIOImp instance method by name; each argument is decoded with
 * Gson and the result is serialized back. Closures sent out are stored in closureMap under
 * "SGNative_key:" keys until Unity clears them. Incoming "SGUnity_key:" strings become local
 * wrappers that call Unity through UnitySendMessage. These wrappers are tracked weakly, and a
 * periodic sweep reports the keys of collected wrappers to Unity.
 */
package com.welrevio.core;

import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;
import com.welrevio.core.tools.SGTimer;
import com.welrevio.core.tools.SGTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WELREVIOBridge {
    /**
     * Strongly holds each closure serialized out to Unity so it stays callable. Entries are
     * removed only by executeClearNativeClosure, never after a call.
     */
    private static final Map<String, WELREVIOBridgeItem> closureMap = new ConcurrentHashMap<>();
    /**
     * Maps a weak reference to each wrapper built from a Unity key to that key. The map is also
     * the lock for methodCache, so the sweep and the lazy cache build never overlap.
     */
    private static final Map<WeakReference<Object>, String> weakClosureMap = new HashMap<>();
    private static HashMap<String, HashSet<Method>> methodCache = null;
    /**
     * Advanced only inside synchronized registerClosure, so keys never repeat; the first key
     * issued is "SGNative_key:1".
     */
    private static Integer index = 0;
    private static final String BridgeNativeKey = "SGNative_key:";
    private static final String BridgeUnityKey = "SGUnity_key:";
    private static final String TAG = "WELREVIOBridge";

    /**
     * Groups every instance method of WELREVIOImp by name so overloads share one set. The first call
     * also starts the 5-second sweep of weakClosureMap, so no sweep runs before the first bridge
     * use.
     */
    private static HashMap<String, HashSet<Method>> getMethodCache() {
        synchronized (weakClosureMap) {
            if (methodCache == null) {
                methodCache = new HashMap<>();
                for (Method method : WELREVIOImp.class.getDeclaredMethods()) {
                    int modifiers = method.getModifiers();
                    if (!Modifier.isStatic(modifiers)) {
                        String name = method.getName();
                        HashSet<Method> set;
                        if (methodCache.containsKey(name)) {
                            set = methodCache.get(name);
                        } else {
                            set = new HashSet<>();
                        }
                        set.add(method);
                        methodCache.put(name, set);
                    }
                }

                SGTimer.setInterval(WELREVIOBridge::startCheckweakClosureMap, 5000L, 5000L);
            }
            return methodCache;
        }
    }

    private static void startCheckweakClosureMap() {
        synchronized (weakClosureMap) {
            // Dead keys are collected while the iterator itself removes their entries, so the map
            // is not modified outside the iterator during the walk.
            List<String> outKeys = new ArrayList<>();
            for (Iterator<Map.Entry<WeakReference<Object>, String>> it = weakClosureMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<WeakReference<Object>, String> entry = it.next();
                WeakReference<Object> ref = entry.getKey();
                String key = entry.getValue();
                Object closure = ref.get();
                if (closure == null) {
                    outKeys.add(key);
                    it.remove();
                }
            }
            if (outKeys.size() > 0) {
                // Unity is told once per sweep, in one batch, and only if at least one wrapper was
                // collected. A failed send is only logged, and the entries are already gone, so
                // those keys are not sent again.
                executeClearUnityClosure(outKeys.toArray(new String[0]));
            }
        }
    }

    private static void addweakClosureMap(String key, Object closure) {
        synchronized (weakClosureMap) {
            // WeakReference keeps identity equality, so each call adds its own entry. The key is
            // stored as the value because the object is what gets collected.
            weakClosureMap.put(new WeakReference<>(closure), key);
        }
    }

    /**
     * Decodes one element with a fresh Gson whose deserializers turn Unity keys into local
     * closures. Each arity class is registered separately because registerTypeAdapter matches
     * exact types, and this also covers closure fields nested inside the target type.
     */
    private static Object deserializeJsonelemen(JsonElement element, Type type) throws Throwable {
        JsonDeserializer closureDeserializer = new JsonDeserializer<Object>() {
            @Override
            public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Non-primitive JSON and strings without the Unity prefix give a null closure. For
                // example, "SGUnity_key:3" is accepted and "SGNative_key:3" is not.
                if (!json.isJsonPrimitive()) return null;
                // 获取键值
                String key = json.getAsString();
                if (!key.startsWith(BridgeUnityKey)) return null;
                // 获取闭包类型
                if (typeOfT instanceof ParameterizedType) {
                    // SGClosure1<SGError> is reduced to its raw class so the reflective
                    // constructor lookup can run on a Class.
                    ParameterizedType pt = (ParameterizedType) typeOfT;
                    typeOfT = pt.getRawType();
                }
                if (!(typeOfT instanceof Class)) return null;
                // 构造闭包
                Class classs = (Class) typeOfT;
                // The wrapper passes a null return type, so Unity gets no resolve closure and
                // nothing waits for an answer. Only exceptions thrown while starting the call are
                // logged here.
                WELREVIO.Listener listener = args -> {
                    try {
                        executeUnityClosure(key, null, args);
                    } catch (Throwable err) {
                        SGLog.info(TAG, "callUnity err:" + err.getMessage());
                    }
                };
                Constructor constructor = null;
                try {
                    constructor = classs.getDeclaredConstructor(WELREVIO.Listener.class);
                } catch (Throwable err) {
                }
                // A class without a Listener constructor, or a failed construction, yields null
                // instead of an exception.
                if (constructor == null) return null;
                Object object = null;
                try {
                    object = constructor.newInstance(listener);
                } catch (Throwable err) {
                }
                if (object == null) return null;
                // Tracked weakly so that, once this wrapper is collected, the sweep asks Unity to
                // clear key.
                addweakClosureMap(key, object);
                return object;
            }
        };
        JsonDeserializer promiseClosureDeserializer = new JsonDeserializer<Object>() {
            @Override
            public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                if (!json.isJsonPrimitive()) return null;
                // 获取键值
                String key = json.getAsString();
                if (!key.startsWith(BridgeUnityKey)) return null;
                // 获取闭包类型
                if (!(typeOfT instanceof ParameterizedType)) return null;
                // Only parameterized types reach here because types[0] is the promised value type;
                // a raw SGPromiseClosure has already decoded to null.
                ParameterizedType pt = (ParameterizedType) typeOfT;
                Class classs = (Class) pt.getRawType();
                Type[] types = pt.getActualTypeArguments();
                // 构造闭包
                WELREVIO.PromiseHanle listener = args -> {
                    // Passing types[0] as the return type makes executeUnityClosure attach a
                    // resolve closure, so the promise completes when Unity answers.
                    return executeUnityClosure(key, types[0], args);
                };
                Constructor constructor = null;
                try {
                    constructor = classs.getDeclaredConstructor(WELREVIO.PromiseHanle.class);
                } catch (Throwable err) {
                }
                if (constructor == null) return null;
                Object object = null;
                try {
                    object = constructor.newInstance(listener);
                } catch (Throwable err) {
                }
                if (object == null) return null;
                addweakClosureMap(key, object);
                return object;
            }
        };
        Gson gson = new GsonBuilder().registerTypeAdapter(WELREVIO.SGClosure.class, closureDeserializer).registerTypeAdapter(WELREVIO.SGClosure1.class, closureDeserializer).registerTypeAdapter(WELREVIO.SGClosure2.class, closureDeserializer).registerTypeAdapter(WELREVIO.SGPromiseClosure.class, promiseClosureDeserializer).registerTypeAdapter(WELREVIO.SGPromiseClosure1.class, promiseClosureDeserializer).registerTypeAdapter(WELREVIO.SGPromiseClosure2.class, promiseClosureDeserializer).create();
        return gson.fromJson(element, type);
    }

    private static String serializeObject(Object obj) {
        // Each plain or return closure is swapped for a newly registered native key, so the same
        // closure serialized twice gets two keys. The type passed is the declared type when Gson
        // knows it, such as a field typed SGClosure1<SGError>, which lets executeNativeClosure
        // decode the argument as SGError later.
        JsonSerializer closureSerializer = new JsonSerializer<Object>() {
            @Override
            public JsonElement serialize(Object src, Type typeOfT, JsonSerializationContext context) {
                // 注册闭包并获取键值
                String key = registerClosure(typeOfT, src);
                return new JsonPrimitive(key);
            }
        };
        JsonSerializer returnClosureSerializer = new JsonSerializer<Object>() {
            @Override
            public JsonElement serialize(Object src, Type typeOfT, JsonSerializationContext context) {
                // 注册闭包并获取键值
                String key = registerClosure(typeOfT, src);
                return new JsonPrimitive(key);
            }
        };
        Gson gson = new GsonBuilder().registerTypeAdapter(WELREVIO.SGClosure.class, closureSerializer).registerTypeAdapter(WELREVIO.SGClosure1.class, closureSerializer).registerTypeAdapter(WELREVIO.SGClosure2.class, closureSerializer).registerTypeAdapter(WELREVIO.SGReturnClosure.class, returnClosureSerializer).registerTypeAdapter(WELREVIO.SGReturnClosure1.class, returnClosureSerializer).registerTypeAdapter(WELREVIO.SGReturnClosure2.class, returnClosureSerializer).create();
        return gson.toJson(obj);
    }

    private static synchronized String registerClosure(Type typeOfT, Object src) {
        if (src == null) return null;
        // 获取键值
        String key = BridgeNativeKey + (index = index + 1);
        // 注册闭包
        WELREVIOBridgeItem item = new WELREVIOBridgeItem(typeOfT, src);
        closureMap.put(key, item);
        return key;
    }

    private static void removeClosure(String key) {
        if (!closureMap.containsKey(key)) return;
        closureMap.remove(key);
    }

    private static void removeClosure(String[] keys) {
        for (String key : keys) {
            removeClosure(key);
        }
    }

    /**
     * Builds a promise that sends [resolveKeyOrNull, key, ...args] to Unity. With no return type,
     * it resolves with null right after sending. Otherwise it resolves when Unity invokes the
     * resolve closure through executeNativeClosure. Any failure, including a missing UnityPlayer
     * class, rejects with an SGException.
     */
    private static <R> SGPromise<R> executeUnityClosure(String key, Type returnType, Object[] args) {
        return new SGPromise<R>((resolve, reject) -> {
            try {
                // 构造回调闭包
                WELREVIO.SGClosure1 resolve_closure = null;
                if (returnType != null) {
                    resolve_closure = new WELREVIO.SGClosure1(new WELREVIO.Listener() {
                        @Override
                        public void onListener(Object[] array) {
                            // Unity sends the value as the single argument, already decoded to
                            // returnType by executeNativeClosure.
                            Object obj = array[0];
                            SGLog.info(TAG, "executeUnityClosure.key:" + key + " result:" + obj);
                            resolve.accept((R) obj);
                        }
                    });
                    // The raw list below hands this closure to the serializer by its runtime
                    // class, not a parameterized type, so executeNativeClosure must read the
                    // argument type from here.
                    resolve_closure.argumentTypes = new Type[]{returnType};
                }
                List list = new ArrayList(Arrays.asList(args));
                // Inserting at index 0 twice puts resolve_closure first and key second, so args
                // [a, b] are sent as [resolve, key, a, b].
                list.add(0, key);
                list.add(0, resolve_closure);
                String jsonStr = serializeObject(list);
                SGLog.info(TAG, "executeUnityClosure:jsonStr:" + jsonStr);
                // 执行闭包
                Class classs = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = classs.getMethod("UnitySendMessage", String.class, String.class, String.class);
                // UnitySendMessage is static, so the receiver given to invoke is ignored. The
                // message targets "SGBridgeHandle".
                method.invoke(classs, "SGBridgeHandle", "executeUnityClosure", jsonStr);
                // 返回值
                if (resolve_closure == null) {
                    resolve.accept(null);
                }
            } catch (Throwable err) {
                SGLog.error(TAG, "executeUnityClosure err:" + err.getMessage());
                reject.accept(new SGException(err));
            }
        });
    }

    private static void executeClearUnityClosure(String[] keys) {
        try {
            String jsonStr = serializeObject(keys);
            Class classs = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = classs.getMethod("UnitySendMessage", String.class, String.class, String.class);
            SGLog.info(TAG, "executeClearUnityClosure.jsonStr:" + jsonStr);
            method.invoke(classs, "SGBridgeHandle", "executeClearUnityClosure", jsonStr);
        } catch (Throwable err) {
            SGLog.error(TAG, "executeClearUnityClosure err:" + err.getMessage());
        }
    }

    public static <T> T deserializeJson(String json, Type type) throws Throwable {
        // 解析json字符串为Json类型
        JsonElement element = JsonParser.parseString(json);
        return (T) deserializeJsonelemen(element, type);
    }

    public static String executeNativeFunc(String funcName, String paramJson) throws Throwable {
        SGLog.info(TAG, "executeNativeFunc:" + funcName);
        // 解析json字符串为Json数组类型
        JsonElement element = JsonParser.parseString(paramJson);
        // Arguments must arrive as a JSON array with one element per parameter. Any other shape is
        // logged and returns null without calling anything.
        if (!element.isJsonArray()) {
            SGLog.warn(TAG, "paramJson not isJsonArray:" + paramJson);
            return null;
        }
        JsonArray jsonArray = element.getAsJsonArray();
        // 反射调用本地方法
        HashMap<String, HashSet<Method>> methodHashMap = getMethodCache();
        HashSet<Method> set;
        if (methodHashMap.containsKey(funcName)) {
            set = methodHashMap.get(funcName);
        } else {
            set = new HashSet<>();
        }
        // Overloads are tried in HashSet order, and the first one with the right parameter count
        // is invoked, so two overloads with equal counts are not told apart by type.
        for (Method method : set) {
            Type[] typeArr = method.getGenericParameterTypes();
            if (typeArr.length != jsonArray.size()) {
                SGLog.warn(TAG, funcName + ":方法参数不匹配");
                continue;
            }
            Object[] objs = new Object[typeArr.length];
            for (int i = 0; i < typeArr.length; i++) {
                Type type = typeArr[i];
                JsonElement jsonelement = jsonArray.get(i);
                objs[i] = deserializeJsonelemen(jsonelement, type);
            }
            Object result = method.invoke(WELREVIOImp.instance, objs);
            if (result != null) {
                // A non-null result r is sent as [r], with any closures inside replaced by keys.
                // Void and null results return null.
                return serializeObject(new Object[]{result});
            }
            return null;
        }
        // Reached when the name is unknown, since the empty set has no methods, or when no
        // overload has a matching count.
        throw new IllegalArgumentException("未找到匹配方法");
    }

    /**
     * Runs a native closure that Unity holds by key and returns the serialized result for return
     * closures. The closure stays registered afterwards, so it can be called again.
     */
    public static String executeNativeClosure(String key, String paramJson) throws Throwable {
        SGLog.info(TAG, "executeNativeClosure:" + key);
        WELREVIOBridgeItem item = SGTools.getMapValue(closureMap, key);
        if (item == null) {
            SGLog.warn(TAG, "not contain key:" + key);
            return null;
        }
        // 解析json字符串为Json数组类型
        JsonElement element = JsonParser.parseString(paramJson);
        if (!element.isJsonArray()) {
            SGLog.warn(TAG, "paramJson not isJsonArray:" + paramJson);
            return null;
        }
        JsonArray jsonArray = element.getAsJsonArray();
        // 确定闭包参数类型
        Type[] typeArr = new Type[]{};
        if (item.closureType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) item.closureType;
            typeArr = pt.getActualTypeArguments();
        } else if (item.closure instanceof WELREVIO.SGArgMents) {
            typeArr = ((WELREVIO.SGArgMents) item.closure).argumentTypes;
        }
        if (item.closure instanceof WELREVIO.SGReturnClosure) {
            // Return closures list the return type first, so it is dropped here;
            // SGReturnClosure2<R, T1, T2> therefore expects T1 and T2.
            typeArr = Arrays.copyOfRange(typeArr, 1, typeArr.length);
        }
        if (typeArr.length != jsonArray.size()) {
            SGLog.warn(TAG, key + ":方法参数不匹配");
            return null;
        }
        Object[] args = new Object[typeArr.length];
        for (int i = 0; i < typeArr.length; i++) {
            Type type = typeArr[i];
            JsonElement jsonelement = jsonArray.get(i);
            // A null entry in argumentTypes passes the raw JsonElement through undecoded.
            args[i] = type == null ? jsonelement : deserializeJsonelemen(jsonelement, type);
        }
        Object result = null;
        // Plain closures produce no result, so for them this method returns null.
        if (item.closure instanceof WELREVIO.SGClosure) {
            ((WELREVIO.SGClosure) item.closure).performClosureWithArgList(args);
        } else if (item.closure instanceof WELREVIO.SGReturnClosure) {
            result = ((WELREVIO.SGReturnClosure) item.closure).performClosureWithArgList(args);
        }
        if (result != null) {
            return serializeObject(new Object[]{result});
        }
        return null;
    }

    public static void executeClearNativeClosure(String json) throws Throwable {
        SGLog.info(TAG, "clearNativeClosureKeys:" + json);
        // Unity sends a JSON array of native keys, and keys that are not present are skipped.
        String[] keys = new Gson().fromJson(json, String[].class);
        removeClosure(keys);
    }
}
