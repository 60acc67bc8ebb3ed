/*
 * Keeps a process-wide list of status listeners and delivers each Status value to them
 * synchronously, on the caller's thread. Adding and removing lock the manager; notityStatus copies
 * the list under the same lock and then calls the listeners outside it.
 */
package com.galvano.platform.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands SDK status events to every registered listener, in the order they were added.
 */
public class JoypleStatusManager {

    public enum Status {
        JOYPLE_POLICY_START("joyple_policy_start"),
        JOYPLE_POLICY_SHOW("joyple_policy_show"),
        JOYPLE_POLICY_END("joyple_policy_end"),
        BILLING_EXTERNAL_PURCHASE("billing_external_purchase"),
        BILLING_GOOGLE_PENDING_SUCCESS("billing_google_pending_success");

        private final String mValue;

        Status(String value) {
            mValue = value;
        }

        /**
         * The string given at construction, for example "joyple_policy_end" for JOYPLE_POLICY_END.
         */
        public String getValue() {
            return mValue;
        }
    }

    public interface IStatusCallback {
        void notityStatus(Status status);
    }

    private static final class JoypleStatusManagerHolder {
        private static final JoypleStatusManager INSTANCE = new JoypleStatusManager();
    }

    public static JoypleStatusManager GetInstance() {
        return JoypleStatusManagerHolder.INSTANCE;
    }

    private final List<IStatusCallback> mCallbacks = new ArrayList<IStatusCallback>();

    public synchronized void addStatusCallback(IStatusCallback callback) {
        // Null and an already registered listener (by equals) are ignored, so one listener is not
        // called twice for one event.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void removeStatusCallback(IStatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void notityStatus(Status status) {
        List<IStatusCallback> callbacks;
        synchronized (this) {
            // The copy lets a listener add or remove listeners during delivery without a
            // ConcurrentModificationException; such changes apply from the next event.
            callbacks = new ArrayList<IStatusCallback>(mCallbacks);
        }
        for (IStatusCallback callback : callbacks) {
            callback.notityStatus(status);
        }
    }
}
