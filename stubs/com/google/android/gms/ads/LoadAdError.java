// Stand-in for AdMob's LoadAdError: why a load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Code of a request the SDK cannot serve (here: an empty ad unit id). */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
