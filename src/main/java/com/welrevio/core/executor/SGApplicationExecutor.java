/*
 * Wraps the Application's activity lifecycle callbacks. Resume, pause and destroy are forwarded to
 * listeners for every activity. A counter of started-but-not-stopped activities turns the first
 * start into onApplicationStart and the last stop into onApplicationStop. startWork creates the
 * singleton once and starts the modules; registerListener and removeListener dereference the
 * singleton, so they require startWork to have run first.
 */
package com.welrevio.core.executor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

public class SGApplicationExecutor extends SGBaseExecutor<SGApplicationExecutor.Listener> {

    private static final String TAG = "SGApplicationExecutor";

    /**
     * Null until startWork; the static register and remove methods dereference it.
     */
    private static SGApplicationExecutor instance;
    /**
     * Counts activities started but not yet stopped, despite the name.
     */
    private int actResumedNum = 0;
    private Application application = null;
    private Activity currentResumedActivity = null;

    /**
     * Resume, pause and destroy are forwarded for every activity. Start and stop feed the counter
     * instead.
     */
    private SGApplicationExecutor(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                SGLog.info(TAG, "onActivityCreated:" + activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                SGLog.info(TAG, "onActivityStarted:" + activity);
                SGApplicationExecutor.this.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                SGLog.info(TAG, "onActivityResumed:" + activity);
                executeConcurrencyAll(listener -> listener.onResume(activity));
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                SGLog.info(TAG, "onActivityPaused:" + activity);
                executeConcurrencyAll(listener -> listener.onPause(activity));
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                SGLog.info(TAG, "onActivityStopped:" + activity);
                SGApplicationExecutor.this.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                SGLog.info(TAG, "onActivityDestroyed:" + activity);
                executeConcurrencyAll(listener -> listener.onDestroyed(activity));
            }
        });
    }

    /**
     * The first start fires onApplicationStart: count 0 fires it, then becomes 1. A second
     * activity starting before the first stops raises the count to 2 with no event.
     */
    private void onActivityStarted(Activity activity) {
        currentResumedActivity = activity;
        if (actResumedNum == 0) {
            executeConcurrencyAll(Listener::onApplicationStart);
        }
        actResumedNum++;
    }

    private void onActivityStopped(Activity activity) {
        // Clamped at zero: an unmatched stop at zero leaves the count at zero and still fires
        // onApplicationStop.
        actResumedNum = Math.max(0, actResumedNum - 1);
        if (actResumedNum == 0) {
            executeConcurrencyAll(Listener::onApplicationStop);
        }
    }

    /**
     * @param application Application实例
     */
    public static void startWork(Application application) {
        // Later calls keep the first Application, but SGModulesExecutor.startWork runs on every
        // call.
        if (instance == null) {
            instance = new SGApplicationExecutor(application);
        }
        SGLog.info(TAG, "startWork");
        SGModulesExecutor.startWork();
    }

    public static Application getApplication() {
        // Null before startWork.
        return instance == null ? null : instance.application;
    }

    public static void registerListener(Listener listener) {
        instance.register(listener);
        // A listener registered while an activity is already started would miss the earlier start
        // event. It is given onApplicationStart through a resolved SGPromise's then callback.
        if (instance.actResumedNum > 0) {
            SGPromise.resolve(null).then(param -> {
                listener.onApplicationStart();
                return param;
            });
        }
    }

    public static void removeListener(Listener listener) {
        instance.unRegister(listener);
    }


    /**
     * All callbacks default to no-ops; resume, pause and destroy fire for every activity, not only
     * the main one.
     */
    public interface Listener extends Priority {
        /**
         * 监听到 application 开始
         */
        default void onApplicationStart() {
        }

        /**
         * 监听到 application 结束
         */
        default void onApplicationStop() {
        }

        default void onResume(Activity activity) {
        }

        default void onPause(Activity activity) {
        }

        default void onDestroyed(Activity activity) {
        }
    }
}
