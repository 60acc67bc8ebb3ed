package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an activity for its result and keeps the listener by request code until the result comes
 * back through JoypleActivityHelper.
 */
public class ActivityResultHelper {

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    private static final SparseArray<ActivityResultListener> LISTENERS = new SparseArray<ActivityResultListener>();

    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when a listener waited for this request code; it is called once and forgotten.
     */
    static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.get(requestCode);
            LISTENERS.remove(requestCode);
        }
        if (listener == null) {
            return false;
        }
        listener.onActivityResult(resultCode, data);
        return true;
    }
}
