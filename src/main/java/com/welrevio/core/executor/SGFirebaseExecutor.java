/*
 * Static facade over a private singleton: registerHandle adds handles to it. The two event calls
 * log and then pass their arguments to the registered handles through executeConcurrencyAll.
 * Default event data and custom events therefore reach every handle registered before the call.
 */
package com.welrevio.core.executor;

import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;

/**
 * Singleton that passes Firebase event data to the registered Handles (FirebaseAdapter).
 */
public class SGFirebaseExecutor extends SGBaseExecutor<SGFirebaseExecutor.Handle> {
    static private final String TAG = "SGFirebaseExecutor";
    /**
     * Every static method works through this single instance, so handles registered earlier serve
     * later calls.
     */
    static private final SGFirebaseExecutor instance = new SGFirebaseExecutor();

    private SGFirebaseExecutor() {
    }

    public static void registerHandle(Handle handle) {
        instance.register(handle);
    }

    public static void setDefaultEventDatas(Statist.EventData[] datas) {
        SGLog.info(TAG, "setDefaultEventDatas");
        // The same array reference is given to each handle; no copy is made here.
        instance.executeConcurrencyAll(item -> item.setDefaultEventDatas(datas));
    }

    public static void event_custom(String eventName, Statist.EventData[] datas) {
        SGLog.info(TAG, "event_custom:" + eventName);
        instance.executeConcurrencyAll(item -> item.event_custom(eventName, datas));
    }

    public interface Handle extends Priority {
        /**
         * 设置每个事件都带上的默认数据
         */
        void setDefaultEventDatas(Statist.EventData[] datas);

        /**
         * 自定义事件
         */
        void event_custom(String eventName, Statist.EventData[] datas);
    }
}
