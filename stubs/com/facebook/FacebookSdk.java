/*
 * Stand-in for the Facebook SDK's FacebookSdk (facebook-core), which can't be had here: holds the
 * app id, the initialised state and the debug logging settings.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static volatile String sApplicationId;
    private static volatile boolean sInitialized;
    private static volatile boolean sDebug;
    private static final Set<LoggingBehavior> BEHAVIORS = EnumSet.noneOf(LoggingBehavior.class);

    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void sdkInitialize(Context context) {
        sdkInitialize(context, null);
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (sApplicationId == null || sApplicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set before the SDK is initialized.");
        }
        sInitialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebug = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        BEHAVIORS.add(behavior);
    }

    public static synchronized void removeLoggingBehavior(LoggingBehavior behavior) {
        BEHAVIORS.remove(behavior);
    }
}
