/*
 * Provides Facebook sign-in to the core login executor. onInitModule must run first. It creates
 * the CallbackManager, registers this module as the login handle, and forwards every activity
 * result to that manager, which is how the login SDK delivers results to the callback set up in
 * userLogin. userLogin resolves at once from a cached access token that is still valid; otherwise
 * it starts the login flow from whichever monitor fragment is available and settles its promise
 * from the callback. Logout clears the SDK session and resolves immediately.
 */
package com.welrevio.facebookadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welrevio.core.SGException;
import com.welrevio.core.classs.Login;
import com.welrevio.core.executor.SGActivityExecutor;
import com.welrevio.core.executor.SGLoinExecutor;
import com.welrevio.core.module.SGModuleBase;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

import java.security.MessageDigest;
import java.util.Arrays;

public class FacebookAdapter extends SGModuleBase implements SGLoinExecutor.Handle{
    private final static String TAG = "FacebookAdapter";

    /**
     * Null until onInitModule runs, and both the activity-result listener and userLogin
     * dereference it, so neither may run before initialization.
     */
    private CallbackManager callbackManager = null;

    @Override
    public void onInitModule() {
        SGLog.info(TAG,"onInitModule");
        callbackManager = CallbackManager.Factory.create();
        SGLoinExecutor.registerHandle(this);
        SGActivityExecutor.registerListener(new SGActivityExecutor.Listener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        });

        // Logs the value from getKeyHash, which is null if the lookup failed.
        SGLog.Show(TAG, "KeyHash:" + getKeyHash());
    }

    /**
     * Hashes each signing certificate of the running package with SHA-1 and Base64-encodes the
     * digest. The loop overwrites keyHash, so with several signatures only the last one's hash is
     * returned, and with none the result is null. Base64.DEFAULT ends the text with a newline, and
     * any exception is logged and yields null.
     */
    public String getKeyHash()
    {
        try {
            Context context = SGActivityExecutor.mainActivity();
            String pkg = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(pkg,PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;
            @SuppressLint("PackageManagerGetSignatures")
            String keyHash = null;
            for(Signature sign:signs)
            {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(sign.toByteArray());
                keyHash = Base64.encodeToString(digest.digest(),Base64.DEFAULT);
            }
            return keyHash;
        }catch (Exception e){
            SGLog.error(TAG,"getKeyHash err:");
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public SGPromise<Login.UserInfo> userLogin() {
        SGLog.info(TAG,"userLogin");
        SGPromise<Login.UserInfo> future = new SGPromise<>();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out and sends the call through the interactive flow.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn)
        {
            Login.UserInfo userInfo = new Login.UserInfo();
            userInfo.uid = accessToken.getUserId();
            // Only the user id is available here, so email and name are returned empty even though
            // the email permission is requested below.
            userInfo.email = "";
            userInfo.name = "";
            future.resoleValue(userInfo);
        }
        else{

            // The callback is attached to callbackManager, so it fires only when onActivityResult
            // forwards the login activity's result.
            LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        SGLog.info(TAG,"userLogin.onSuccess");
                        Login.UserInfo userInfo = new Login.UserInfo();
                        userInfo.uid = loginResult.getAccessToken().getUserId();
                        userInfo.email = "";
                        userInfo.name = "";
                        future.resoleValue(userInfo);
                    }

                    @Override
                    public void onCancel() {
                        SGLog.info(TAG,"userLogin.onCancel");
                        // Cancellation rejects with an SGException holding a fixed message and no
                        // code.
                        future.rejectException(new SGException("用户取消"));
                    }

                    @Override
                    public void onError(FacebookException e) {
                        SGLog.info(TAG,"userLogin.onError:"+e.getMessage());
                        future.rejectException(new SGException(e));
                    }
                }
            );

            // The androidx fragment is preferred and the platform fragment is the fallback; with
            // neither, the promise is rejected with code -1 and no login UI is shown.
            Fragment xframent = SGActivityExecutor.monitorXFragment();
            android.app.Fragment fframent = SGActivityExecutor.monitorFragment();
            if(xframent != null){
                LoginManager.getInstance().logInWithReadPermissions(xframent, Arrays.asList("public_profile","email"));
            }else if(fframent!=null) {
                LoginManager.getInstance().logInWithReadPermissions(fframent, Arrays.asList("public_profile","email"));
            }else {
                future.rejectException(new SGException("-1","fragment == null"));
            }
        }
        return future;
    }

    @Override
    public SGPromise<Void> userLogout() {
        SGLog.info(TAG,"userLogout");
        LoginManager.getInstance().logOut();
        // Logout does not wait for any SDK result, so callers always see success.
        return SGPromise.resolve(null);
    }

    @Override
    public String moduleName() {
        return "facebook";
    }
}
