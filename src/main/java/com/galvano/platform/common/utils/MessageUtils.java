/*
 * Shows a short toast on the activity's UI thread, so worker threads can call it; a null activity
 * makes it do nothing.
 */
package com.galvano.platform.common.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short messages to the user, from any thread.
 */
public class MessageUtils {

    public static void toast(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
