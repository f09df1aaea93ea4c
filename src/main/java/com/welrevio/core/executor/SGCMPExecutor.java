/*
 * Keeps the CMP authority in one static instance and hands it out through static methods.
 * startWork registers a one-time module-load listener. Once SGModulesExecutor reports that loading
 * has finished, initCmpBase asks the registered Handles for an authority, stores it, and pushes
 * mutableCopy() results to every registered Listener. resetCMPSetting asks the handles again and
 * notifies listeners only when the stored value's string form changes.
 */
package com.welrevio.core.executor;

import com.welrevio.core.classs.Cmp;
import com.welrevio.core.executor.base.AsyncParam;
import com.welrevio.core.executor.base.EndType;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

public class SGCMPExecutor extends SGBaseExecutor<SGCMPExecutor.Handle> {
    static private final String TAG = "SGCMPExecutor";
    static private final SGCMPExecutor instance = new SGCMPExecutor();

    private final SGBaseExecutor<Listener> listenerExecutor = new SGBaseExecutor<>();
    /**
     * Stays null until initCmpBase completes; reviseCMPAuthority and the immediate callback in
     * registerListener both check for that.
     */
    private Cmp.Authority authority = null;
    private Boolean isStart = false;

    private void setStart(Boolean bStart) {
        // Only the first call with true does anything, so the module-load listener is registered
        // once; the load error passed to it is ignored and initialization runs either way.
        if (!this.isStart && bStart) {
            isStart = true;
            // 监听所有模块被加载完毕
            SGModulesExecutor.registerListener(loadCompleteErr -> this.initCmpBase());
        }
    }

    private void initCmpBase() {
        executeAsync(new AsyncParam<Handle, Cmp.Authority>(EndType.One).setHandle(
                        (item, lastPar) -> item.initCMPAuthority()))
                .whenComplete((authority, err) -> {
                    // A null result falls back to new Cmp.Authority(false), so the field is set on
                    // every completion.
                    if (authority != null) {
                        this.authority = authority.mutableCopy();
                    } else {
                        this.authority = new Cmp.Authority(false);
                    }
                    SGLog.info(TAG, "authority:" + this.authority.toString());
                    listenerExecutor.executeConcurrencyAll(item -> item.onCMPAuthorityDidChange(this.authority.mutableCopy()));
                });
    }

    private void reviseCMPAuthority() {
        if (authority == null) {
            return;
        }
        executeAsync(new AsyncParam<Handle, Cmp.Authority>(EndType.One).setHandle(
                        (item, lastPar) -> item.reviseCMPAuthority()))
                .whenComplete((authority, err) -> {
                    // The lambda's authority parameter is the newly fetched value and shadows the
                    // field, which is reached through this.authority; on error the stored value is
                    // kept and listeners are not called.
                    if (err != null) {
                        SGLog.warn(TAG, "revise.authority err:" + err.getMessage());
                    } else {
                        SGLog.info(TAG, "revise.authority:" + authority.toString());
                        // A change is detected by comparing toString() output, so a result whose
                        // text matches the stored one sends no notification.
                        if (!authority.toString().equals(this.authority.toString())) {
                            this.authority = authority.mutableCopy();
                            listenerExecutor.executeConcurrencyAll(item -> item.onCMPAuthorityDidChange(this.authority.mutableCopy()));
                        }
                    }
                });
    }

    public static void registerHandle(Handle handle) {
        instance.register(handle);
    }

    public static void removeHandle(Handle handle) {
        instance.unRegister(handle);
    }

    public static Cmp.Authority getAuthority() {
        return instance.authority.mutableCopy();
    }

    public static void registerListener(Listener listener) {
        instance.listenerExecutor.register(listener);
        // A listener added after the authority is known is called at once with the current value,
        // so it does not miss the earlier broadcast.
        if (instance.authority != null) {
            listener.onCMPAuthorityDidChange(instance.authority.mutableCopy());
        }
    }

    public static void removeListener(Listener listener) {
        instance.listenerExecutor.unRegister(listener);
    }

    public static void startWork() {
        instance.setStart(true);
    }

    public static void resetCMPSetting() {
        instance.reviseCMPAuthority();
    }

    /**
     * Only notifies listeners; the stored authority is left as it is.
     */
    public static void forgetMe() {
        instance.listenerExecutor.executeConcurrencyAll(item -> item.onCMPForgetMe());
    }


    public interface Listener extends Priority {
        void onCMPAuthorityDidChange(Cmp.Authority authority);

        default void onCMPForgetMe() {
        }
    }

    public interface Handle extends Priority {
        /**
         * 初始化cmp
         *
         * @return 返回cmp权限
         */
        public SGPromise<Cmp.Authority> initCMPAuthority();

        /**
         * 重新校准cmp
         */
        public SGPromise<Cmp.Authority> reviseCMPAuthority();
    }
}
