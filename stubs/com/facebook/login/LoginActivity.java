// Stand-in for Facebook's login screen. There are no Facebook servers to sign in with here, so the
// screen signs nobody in: it finishes cancelled. A test delivers the screen's result itself (user id,
// error) with the extras named below, as the real screen would return it.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    /** ArrayList of the read permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result: the signed-in user's id. */
    public static final String EXTRA_USER_ID = "user_id";
    /** Result: expiry time in ms since the epoch; absent means the token does not expire. */
    public static final String EXTRA_EXPIRES_AT = "expires_at";
    /** Result: why the login failed. */
    public static final String EXTRA_ERROR = "error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
