// Stand-in for Facebook login's AccessToken (sign-in runs only through Facebook's servers, so it is
// not rebuilt): the token a finished login screen hands back, kept as the current one until logOut.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;
    /** Expiry time in ms since the epoch. */
    private final long expiresAt;

    public AccessToken(String userId, long expiresAt) {
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
