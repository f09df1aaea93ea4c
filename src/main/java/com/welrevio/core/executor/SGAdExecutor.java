/*
 * Ad module classes are recorded by registerType and instantiated on the first CMP authority
 * change. Each new module is registered, then started through executeAsync. After a successful
 * start, every ad object class the module lists is instantiated once per key read from config, and
 * the objects are grouped by ad type. createSGAd returns an SGAd whose delegate reads that map at
 * call time: it is ready when any object of the type is ready, and showing logs a click event and
 * plays through the objects in order, falling back on error.
 */
package com.welrevio.core.executor;

import com.welrevio.core.SGError;
import com.welrevio.core.classs.Cmp;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.ad.SGAd;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdDelegate;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.executor.base.AsyncParam;
import com.welrevio.core.executor.base.EndType;
import com.welrevio.core.executor.base.ExecuteType;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.SGAdBase;
import com.welrevio.core.module.SGAdObjBase;
import com.welrevio.core.tools.SGLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SGAdExecutor extends SGBaseExecutor<SGAdBase> {
    private static final String TAG = "SGAdExecutor";
    /**
     * Built during class initialization, so the CMP listener is registered as soon as any static
     * member is first used.
     */
    private static final SGAdExecutor instance = new SGAdExecutor();
    /**
     * Filled by registerType; types added after the first CMP change are never instantiated,
     * because initialization runs only once.
     */
    private final List<Class<? extends SGAdBase>> adBaseTypeList = new ArrayList<>();
    /**
     * Written by initAdObject and read at show or ready time, so SGAd instances created before
     * initialization see objects added later.
     */
    private final Map<SGAdEnum.AdType, List<SGAdObjBase>> adObjTypeMap = new HashMap<>();

    private SGAdExecutor() {
        addListener();
    }

    private void addListener() {
        SGCMPExecutor.registerListener(new SGCMPExecutor.Listener() {
            @Override
            public void onCMPAuthorityDidChange(Cmp.Authority authority) {
                initAllAdvBase();
                SGCMPExecutor.removeListener(this);
            }
        });
    }

    private void initAllAdvBase() {
        // getDeclaredConstructor plus setAccessible allows private no-argument constructors. A
        // type that fails is logged and skipped while the rest continue.
        for (Class<? extends SGAdBase> el : adBaseTypeList) {
            try {
                Constructor<? extends SGAdBase> constructor = el.getDeclaredConstructor();
                constructor.setAccessible(true);
                register(constructor.newInstance());
            } catch (Exception e) {
                SGLog.warn(TAG, "err Type:" + el.getName());
            }
        }
        executeAsync(new AsyncParam<SGAdBase, Object>(ExecuteType.ChainFlashback)
                .setEndType(EndType.All)
                .setHandle((el, data) -> el.startWork().whenComplete((_data, err) -> {
                    if (err != null) {
                        SGLog.error(TAG, "onInitFail:module:" + el.moduleName() + " error:" + err.toString());
                    } else {
                        Class<? extends SGAdObjBase>[] adObjectClasses = el.getAllAdObjectClass();
                        for (Class<? extends SGAdObjBase> clazz : adObjectClasses) {
                            initAdObject(clazz, el);
                        }
                    }
                })));

    }

    /**
     * Reads the config key from a static getAdName through reflection, with invoke(null) requiring
     * it to be static. A missing method, a thrown error or an empty name ends the method silently,
     * as does an absent or empty config array.
     */
    private void initAdObject(Class<? extends SGAdObjBase> clazz, SGAdBase parent) {
        String keyName = null;
        try {
            keyName = (String) clazz.getMethod("getAdName").invoke(null);
        } catch (Exception ignored) {
        }
        if (keyName == null || keyName.isEmpty()) {
            return;
        }
        String[] keys = SGConfigExecutor.getValue(keyName, String[].class);
        if (keys == null || keys.length == 0) {
            return;
        }
        // Deduplicates keys: ["a","b","a"] yields two objects. HashSet order is unspecified, so
        // list order, and with it fallback order, need not follow config order.
        HashSet<String> keySets = new HashSet<>();
        keySets.addAll(Arrays.asList(keys));
        for (String key : keySets) {
            try {
                // The class must declare a (String, SGAdBase, LoadType) constructor. Every object
                // is created with LoadType.preload.
                Constructor<? extends SGAdObjBase> constructor = clazz.getDeclaredConstructor(String.class, SGAdBase.class, SGAdEnum.LoadType.class);
                constructor.setAccessible(true);
                SGAdObjBase obj = constructor.newInstance(key, parent, SGAdEnum.LoadType.preload);
                SGAdEnum.AdType adType = obj.getAdType();
                if (!adObjTypeMap.containsKey(adType)) {
                    adObjTypeMap.put(adType, new ArrayList<>());
                }
                adObjTypeMap.get(adType).add(obj);
            } catch (Exception e) {
                SGLog.warn(TAG, "initAdObject clazz:" + clazz.getName() + " err:" + e.getMessage());
            }
        }
    }

    // tries each ad object in turn, falling back to the next one on error
    private void playAd(SGAdDelegate sgAdDelegate, SGAdData data, List<SGAdObjBase> list) {
        // A null or empty list fails the delegate at once with "no adObj".
        if (list == null || list.size() == 0) {
            sgAdDelegate.setFail(true, new SGError("no adObj"));
            return;
        }
        // Works on a copy so the shared map list is never shortened. For [A, B], A plays first; if
        // A errors, the recursion gets [B]; if B also errors, the query is empty and B's errors
        // are reported.
        List<SGAdObjBase> query = new ArrayList<>(list);
        SGAdObjBase obj = query.remove(0);
        SGAd ad = obj.createSGAd();
        ad.connectLastDele(sgAdDelegate, false);
        ad.registerCycle(new SGAd.Cycle() {
            @Override
            public void onError(SGError[] errors) {
                if (query.size() == 0) {
                    sgAdDelegate.setFail(true, errors);
                    return;
                }
                playAd(sgAdDelegate, data, query);
            }
        });
        ad.show(data, sgAdDelegate.getRewardType());

    }

    /**
     * True when any object in the list is ready; a null list counts as not ready.
     */
    private boolean isReady(List<SGAdObjBase> list) {
        if (list == null) {
            return false;
        }
        for (SGAdObjBase base : list) {
            if (base.isReady()) {
                return true;
            }
        }
        return false;
    }

    public static void registerType(Class<? extends SGAdBase> clazz) {
        // Runtime guard for callers that pass a raw Class and bypass the generic bound.
        if (!SGAdBase.class.isAssignableFrom(clazz)) {
            return;
        }
        instance.adBaseTypeList.add(clazz);
    }

    public static boolean isReadyForType(SGAdEnum.AdType adType) {
        return instance.isReady(instance.adObjTypeMap.get(adType));
    }

    /**
     * The handle looks up the type's list on each call rather than capturing it.
     */
    public static SGAd createSGAd(SGAdEnum.AdType adType) {
        SGAdDelegate sgAdDelegate = new SGAdDelegate(new SGAdDelegate.Handle() {
            @Override
            public void show(SGAdDelegate sgAdDelegate, SGAdData data) {
                Statist.EventAd eventAd = new Statist.EventAd();
                eventAd.adEventType = Statist.AdEventType.Ads_Click;
                eventAd.adLocation = data.adLocation;
                // Readiness is sampled before play starts and recorded as "isLoaded" in the click
                // event.
                eventAd.eventDatas = new Statist.EventData[]{new Statist.EventData("isLoaded", isReady(sgAdDelegate))};
                SGStatisticsExecutor.event_ad(eventAd);
                instance.playAd(sgAdDelegate, data, instance.adObjTypeMap.get(adType));
            }

            @Override
            public boolean isReady(SGAdDelegate sgAdDelegate) {
                return instance.isReady(instance.adObjTypeMap.get(adType));
            }
        });
        return new SGAd(sgAdDelegate);
    }

}
