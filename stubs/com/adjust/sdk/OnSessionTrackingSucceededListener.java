// Stand-in for the Adjust SDK's OnSessionTrackingSucceededListener: told of each tracked session.
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess);
}
