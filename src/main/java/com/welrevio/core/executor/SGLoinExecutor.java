/*
 * Routes login and logout requests to the Handle looked up for a channel name and reports the
 * results to Listeners. login finds the handle with getItemAsync, runs its userLogin, stamps the
 * returned user info with the handle's moduleName and, on success, notifies every listener. logout
 * follows the same path through userLogout. onUserLogin and onUserLogout return nothing, so
 * listener failures only reach the log.
 */
package com.welrevio.core.executor;

import com.welrevio.core.classs.Login;
import com.welrevio.core.executor.base.GetItemParam;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

public class SGLoinExecutor extends SGBaseExecutor<SGLoinExecutor.Handle> {
    static private final String TAG = "SGLoinExecutor";
    static private final SGLoinExecutor instance = new SGLoinExecutor();


    private final SGBaseExecutor<Listener> listenerExecutor = new SGBaseExecutor<>();

    /**
     * The private constructor leaves the static instance as the only one, so all access goes
     * through the static methods.
     */
    private SGLoinExecutor() {
    }

    void onUserLogin(String channel, Login.UserInfo userInfo) {
        // Each registered listener is called through executeConcurrencyAll; a failure from that
        // promise is logged with its stack trace and goes no further.
        listenerExecutor.executeConcurrencyAll(item -> item.onUserLogin(channel, userInfo))
                .catchError(e -> {
                    SGLog.error(TAG, "onUserLogin err:");
                    e.printStackTrace();
                });
    }

    void onUserLogout(String channel) {
        listenerExecutor.executeConcurrencyAll(item -> item.onUserLogout(channel))
                .catchError(e -> {
                    SGLog.error(TAG, "onUserLogout err:");
                    e.printStackTrace();
                });
    }

    public static void registerHandle(Handle handle) {
        instance.register(handle);
    }

    public static void removeHandle(Handle handle) {
        instance.unRegister(handle);
    }

    public static void registerListener(Listener listener) {
        instance.listenerExecutor.register(listener);
    }

    public static void removeListener(Listener listener) {
        instance.listenerExecutor.unRegister(listener);
    }

    public static String[] getLoginChannel() {
        return instance.getAllRegisterModuleName();
    }

    public static SGPromise<Login.UserInfo> login(String channel) {
        return instance.getItemAsync(new GetItemParam<Handle>(channel))
                .thenPromise(item -> item.userLogin().then(userInfo -> {
                            // userInfo.channel is set from the handle's moduleName, while the
                            // listeners below receive the channel argument exactly as it was
                            // passed in.
                            userInfo.channel = item.moduleName();
                            return userInfo;
                        })
                ).whenSuccess(userInfo -> {
                    instance.onUserLogin(channel, userInfo);
                });
    }

    public static SGPromise<Void> logout(String channel) {
        return instance.getItemAsync(new GetItemParam<Handle>(channel))
                .thenPromise(item -> item.userLogout()
                        .then(vd -> item.moduleName())
                )
                .then(moduleName -> {
                    // Unlike login, listeners here get the handle's moduleName rather than the
                    // channel argument; the returned promise resolves to null.
                    instance.onUserLogout(moduleName);
                    return null;
                });
    }


    public interface Listener extends Priority {
        void onUserLogin(String channel, Login.UserInfo userInfo);

        void onUserLogout(String channel);
    }

    public interface Handle extends Priority {
        /**
         * 登录
         *
         * @return 返回登录用户的信息
         */
        SGPromise<Login.UserInfo> userLogin();

        /**
         * 登出
         */
        SGPromise<Void> userLogout();
    }
}
