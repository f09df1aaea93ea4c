/*
 * Starts a module as a promise. startWork wraps initModule in an SGPromise, and initModule runs
 * onInitModule and reports through a Listener. Any exception from onInitModule rejects the
 * promise, wrapped in SGException. A normal return resolves it with null.
 */
package com.welrevio.core.module;

import com.welrevio.core.SGException;
import com.welrevio.core.tools.SGPromise;

/**
 * 模块基类，由SGModulesExecutor创建并启动
 */
public abstract class SGModuleBase implements Priority {

    /**
     * 模块初始化
     */
    public abstract void onInitModule();

    /**
     * 依赖初始化，默认执行onInitModule后成功
     */
    protected void initModule(Listener listener) {
        try {
            onInitModule();
        } catch (Exception e) {
            listener.onInitFail(new SGException(e));
            // Returning here stops a failed init from also reporting success.
            return;
        }
        listener.onInitSuccess();
    }

    /**
     * 启动模块，初始化成功时完成，失败时拒绝
     */
    public SGPromise startWork() {
        return new SGPromise<Void>((resolve, reject) -> initModule(new Listener() {
            @Override
            public void onInitSuccess() {
                resolve.accept(null);
            }

            @Override
            public void onInitFail(SGException e) {
                reject.accept(e);
            }
        }));
    }

    public interface Listener {
        void onInitSuccess();

        void onInitFail(SGException e);
    }
}
