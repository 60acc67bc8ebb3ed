/*
 * Stand-in for the Facebook SDK's ActivityLifecycleTracker (facebook-core), which can't be had
 * here: it writes the tracked activity events to the device log.
 */
package com.facebook.appevents.internal;

import android.app.Activity;
import android.util.Log;

public final class ActivityLifecycleTracker {
    private static final String TAG = "FacebookAppEvents";

    private ActivityLifecycleTracker() {
    }

    public static void onActivityCreated(Activity activity) {
        Log.i(TAG, "activity created " + activity.getClass().getName());
    }

    public static void onActivityResumed(Activity activity) {
        Log.i(TAG, "activity resumed " + activity.getClass().getName());
    }
}
