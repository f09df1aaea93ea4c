package com.welrevio.core.executor;

import com.welrevio.core.SGException;
import com.welrevio.core.executor.base.AsyncParam;
import com.welrevio.core.executor.base.EndType;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.executor.base.SyncParam;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

/**
 * Singleton that passes Adjust requests to the registered Handle (AdjustAdapter).
 */
public class SGAdjustExecutor extends SGBaseExecutor<SGAdjustExecutor.Handle> {
    static private final String TAG = "SGAdjustExecutor";
    static private final SGAdjustExecutor instance = new SGAdjustExecutor();

    private SGAdjustExecutor() {
    }

    public static void registerHandle(Handle handle) {
        instance.register(handle);
    }

    /**
     * The adid of the first handle. Before a handle is registered it is an empty string.
     */
    public static String getAdid() {
        return instance.executeSync(new SyncParam<Handle, String>(EndType.One)
                .setHandle((item, lastValue) -> item.getAdid()), "");
    }

    /**
     * Rejects when no handle is registered or Adjust answers without an id, so callers can treat
     * both as a failed lookup.
     */
    public static SGPromise<String> getGoogleAdId() {
        return instance.executeAsync(new AsyncParam<Handle, String>(EndType.One)
                        .setHandle((item, lastValue) -> item.getGoogleAdId()))
                .thenPromise(googleAdId -> {
                    if (googleAdId == null) {
                        return SGPromise.reject(new SGException("no google ad id"));
                    }
                    return SGPromise.resolve(googleAdId);
                });
    }

    public static void event_custom(String event) {
        SGLog.info(TAG, "event_custom:" + event);
        instance.executeConcurrencyAll(item -> item.event_custom(event));
    }

    public interface Handle extends Priority {
        String getAdid();

        /**
         * 获取google广告id
         */
        SGPromise<String> getGoogleAdId();

        /**
         * 自定义事件
         */
        void event_custom(String event);
    }
}
