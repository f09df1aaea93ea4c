/*
 * Static facade over a private singleton. Remote-config reads are synchronous and ask one handle
 * (EndType.One), falling back to a fixed default when none is registered. Design events are logged
 * and passed to the registered handles through executeConcurrencyAll. Handles come in through
 * registerHandle and are used by the calls that follow.
 */
package com.welrevio.core.executor;

import com.welrevio.core.executor.base.EndType;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.executor.base.SyncParam;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;

/**
 * Singleton that passes GameAnalytics remote config reads and design events to the registered
 * Handle (GameAnalyticsAdapter).
 */
public class SGGameAnalyticsExecutor extends SGBaseExecutor<SGGameAnalyticsExecutor.Handle> {
    static private final String TAG = "SGGameAnalyticsExecutor";
    static private final SGGameAnalyticsExecutor instance = new SGGameAnalyticsExecutor();

    private SGGameAnalyticsExecutor() {
    }

    public static void registerHandle(Handle handle) {
        instance.register(handle);
    }

    /**
     * False until a handle is registered.
     */
    public static boolean isRemoteConfigsReady() {
        // With SyncParam's default order, ChainFlashback, one handle answers; false is the value
        // returned when none does.
        return instance.executeSync(new SyncParam<Handle, Boolean>(EndType.One)
                .setHandle((item, lastValue) -> item.isRemoteConfigsReady()), false);
    }

    /**
     * Null until a handle is registered.
     */
    public static String getRemoteConfigsValueAsString(String key) {
        // Callers should allow for null here, both before registration and from whatever the
        // handle returns.
        return instance.executeSync(new SyncParam<Handle, String>(EndType.One)
                .setHandle((item, lastValue) -> item.getRemoteConfigsValueAsString(key)), null);
    }

    public static void event_custom(String eventName, String[] params, String value) {
        SGLog.info(TAG, "event_custom:" + eventName);
        // The event name is logged before the handles run, so a log line appears even with no
        // handle registered.
        instance.executeConcurrencyAll(item -> item.event_custom(eventName, params, value));
    }

    public interface Handle extends Priority {
        /**
         * 远程配置是否就绪
         */
        boolean isRemoteConfigsReady();

        /**
         * 远程配置值
         */
        String getRemoteConfigsValueAsString(String key);

        /**
         * 自定义事件
         */
        void event_custom(String eventName, String[] params, String value);
    }
}
