// Stand-in for the Adjust SDK's OnSessionTrackingFailedListener: told of each session that could
// not be tracked.
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailure);
}
