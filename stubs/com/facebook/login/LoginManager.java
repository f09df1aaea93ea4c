// Stand-in for Facebook login's LoginManager: starts the login screen (LoginActivity) from a
// fragment with startActivityForResult; the screen's result, handed to the CallbackManager, decides
// the login: RESULT_OK with a user id → the new current AccessToken and onSuccess; RESULT_CANCELED →
// onCancel; anything else → onError. logOut clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code the login screen is started with. */
    public static final int LOGIN_REQUEST_CODE = 0x0FB1;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_USER_ID);
            if (resultCode == Activity.RESULT_OK && userId != null) {
                AccessToken token = new AccessToken(userId, data.getLongExtra(LoginActivity.EXTRA_EXPIRES_AT, Long.MAX_VALUE));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                String error = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_ERROR);
                callback.onError(new FacebookException(error != null ? error : "login failed"));
            }
        });
    }

    public void logInWithReadPermissions(android.app.Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions), LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(androidx.fragment.app.Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.requireActivity(), permissions), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent loginIntent(Activity activity, Collection<String> permissions) {
        return new Intent(activity, LoginActivity.class)
                .putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }
}
