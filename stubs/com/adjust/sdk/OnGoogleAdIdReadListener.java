// Stand-in for the Adjust SDK's callback that answers Adjust.getGoogleAdId with the device's
// Google ad id (null when the device has none).
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
