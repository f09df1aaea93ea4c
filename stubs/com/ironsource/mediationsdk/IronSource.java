// Stand-in for IronSource's mediation SDK entry point: keeps the activity it was last told is
// resumed (null once that activity pauses).
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static Activity resumedActivity;

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        resumedActivity = null;
    }
}
