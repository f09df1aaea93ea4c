/*
 * Builds the set of adapter modules from fixed class names, starts them once an activity is
 * available, and tells its own Listeners when that startup ends. The constructor loads each class
 * it can find, passes ad classes to SGAdExecutor as types, and instantiates other SGModuleBase
 * classes into moduleExecutor. startWork runs the modules' startup once. The outcome is kept in
 * loadComplete and loadCompleteErr, so listeners registered later still receive it; SGCMPExecutor
 * waits on this signal before its own setup.
 */
package com.welrevio.core.executor;

import com.welrevio.core.executor.base.AsyncParam;
import com.welrevio.core.executor.base.EndType;
import com.welrevio.core.executor.base.ExecuteType;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.module.SGAdBase;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

import java.lang.reflect.Constructor;

public class SGModulesExecutor extends SGBaseExecutor<SGModulesExecutor.Listener> {
    static public String TAG = "SGModulesExecutor";

    static private final SGModulesExecutor instance = new SGModulesExecutor();
    private final SGBaseExecutor<SGModuleBase> moduleExecutor = new SGBaseExecutor<>();


    /**
     * Set only by onModulesLoadComplete; together with loadCompleteErr it lets registerListener
     * replay the result.
     */
    private Boolean loadComplete = false;
    private String loadCompleteErr = null;
    private Boolean isStart = false;


    private SGModulesExecutor() {
        String[] modules = {
                // 隐私版本
                "com.welrevio.googleumpadapter.GoogleUmpAdapter",
                // 归因
                "com.welrevio.adjustAdapter.AdjustAdapter",
                // firebase
                "com.welrevio.firebaseadapter.FirebaseAdapter",
                // gameAnalytics
                "com.welrevio.gameanalyticsadapter.GameAnalyticsAdapter",
                // fb社媒
                "com.welrevio.facebookadapter.FacebookAdapter",
                // google登录
                "com.welrevio.googleadapter.GoogleAdapter",
                // googlePay支付
                "com.welrevio.googlepayadapter.GooglePayAdapter",
                // admob广告
                "com.welrevio.admobadapter.AdmobAdapter",
                // max广告
                "com.welrevio.maxadapter.MaxAdapter",
                // b站社媒
                "com.welrevio.biligameadapter.BiliGameAdapter",
                // 抖音社媒
                "com.welrevio.douyinadapter.DouyinAdapter",
        };
        // 加载所有的模块
        for (String module : modules) {
            // Names whose class cannot be loaded are logged and skipped, so only the adapters
            // present in the app take part; the array order is the registration order.
            Class<?> cls = getClassFromModuleName(module);
            if (cls == null) {
                continue;
            }
            // Ad classes are checked first and only their type is handed to SGAdExecutor, with no
            // instance made here; a class that fits neither base type is ignored.
            if (SGAdBase.class.isAssignableFrom(cls)) {
                SGAdExecutor.registerType((Class<? extends SGAdBase>) cls);
            } else if (SGModuleBase.class.isAssignableFrom(cls)) {
                SGModuleBase obj = createObjFromModuleName((Class<? extends SGModuleBase>) cls);
                moduleExecutor.register(obj);
            }
        }
    }

    private Class<?> getClassFromModuleName(String moduleName) {
        Class<?> cls = null;
        try {
            cls = Class.forName(moduleName);
        } catch (Exception e) {
            SGLog.error(TAG, "module:" + moduleName + " error:");
        }
        return cls;
    }

    private SGModuleBase createObjFromModuleName(Class<? extends SGModuleBase> cls) {
        SGModuleBase obj = null;
        try {
            Constructor<? extends SGModuleBase> constructor = cls.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used; any failure is logged
            // and null is returned.
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        } catch (Exception e) {
            SGLog.error(TAG, "module:" + cls.getName() + " error:");
            e.printStackTrace();
        }
        return obj;
    }

    private void setStart(Boolean bStart) {
        if (!this.isStart && bStart) {
            this.isStart = true;
            // Startup waits for an activity, then calls startWork on each module through
            // moduleExecutor with ExecuteType.RegisterSequence and EndType.All.
            SGActivityExecutor.getActivityAsync()
                    .thenPromise(activity -> moduleExecutor.executeAsync(new AsyncParam<SGModuleBase, Void>(ExecuteType.RegisterSequence)
                                    .setEndType(EndType.All)
                                    .setHandle((item, lastPar) -> {
                                        // A module's startWork error is logged inside catchError
                                        // together with the module's name.
                                        return item.startWork()
                                                .catchError(e -> {
                                                    SGLog.error(TAG, "startWork.module:" + item.moduleName() + " error:" + e.toString());
                                                });
                                    }))
                    ).whenComplete((data, err) -> {
                        // The outcome is reduced to a string: null when the chain finished without
                        // error, otherwise err.toString().
                        this.onModulesLoadComplete(err == null ? null : err.toString());
                    });
        }
    }

    private void onModulesLoadComplete(String err) {
        // Only the first completion is recorded and broadcast; any later call returns here.
        if (loadComplete) {
            return;
        }
        loadComplete = true;
        this.loadCompleteErr = err;
        executeConcurrencyAll(item -> item.onModulesLoadComplete(this.loadCompleteErr));
    }

    static public void startWork() {
        SGLog.info(TAG, "startWork");
        instance.setStart(true);
    }

    static public void registerListener(Listener listener) {
        instance.register(listener);
        if (instance.loadComplete) {
            // A listener added after loading has finished gets the stored error through a resolved
            // promise's then rather than a direct call; a listener added earlier is reached by
            // executeConcurrencyAll in onModulesLoadComplete.
            SGPromise.resolve(null).then(s -> {
                listener.onModulesLoadComplete(instance.loadCompleteErr);
                return s;
            });
        }
    }

    static public void removeListener(Listener listener) {
        instance.unRegister(listener);
    }

    public interface Listener extends Priority {
        void onModulesLoadComplete(String err);
    }
}
