/*
 * Wraps android.util.Log behind one on/off switch, so every level shares one tag and all are
 * silenced together unless the level is DEBUG. SetLogLevel sets the switch, and every output
 * method but eWithForce checks it first. The format variants run String.format with Locale.US only
 * after that check.
 */
package com.galvano.platform.common.log;

import android.content.Context;
import android.util.Log;

import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Locale;

public class JoypleLogger {
    private static String TAG = "[JoypleLog]";
    /**
     * Starts true, so nothing but eWithForce is printed until SetLogLevel turns on DEBUG. It is
     * volatile, so a change made on one thread is seen by logging calls on others.
     */
    private static volatile boolean DISABLED = true;
    private static LogLevel LOG_LEVEL = LogLevel.RELEASE;

    public static void SetLogLevel(Context context, LogLevel level) {
        JoypleLogger.LOG_LEVEL = level;
        // A forced-debug setting for this context overrides the caller, e.g. SetLogLevel(ctx,
        // RELEASE) still ends with DEBUG and logging enabled.
        if (JoypleUtil.IsForceDebugLog(context)) {
            LOG_LEVEL = LogLevel.DEBUG;
        }
        DISABLED = LOG_LEVEL != LogLevel.DEBUG;
    }

    public static LogLevel getLogLevel() {
        return LOG_LEVEL;
    }

    public static void v(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        Log.v(TAG, message);
    }

    public static void w(String message) {
        if (DISABLED) {
            return;
        }
        Log.w(TAG, message);
    }

    public static void w(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        Log.w(TAG, message);
    }

    public static void d(String message) {
        if (DISABLED) {
            return;
        }
        Log.d(TAG, message);
    }

    public static void d(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        Log.d(TAG, message);
    }

    public static void i(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        Log.i(TAG, message);
    }


    public static void e(String message) {
        if (DISABLED) {
            return;
        }
        Log.e(TAG, message);
    }

    public static void e(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        Log.e(TAG, message);
    }

    /**
     * Passes t on to Log.e, so its stack trace is printed after the formatted message.
     */
    public static void e(Throwable t, String format, Object... args) {
        if (DISABLED) {
            return;
        }

        String message = String.format(Locale.US, format, args);
        Log.e(TAG, message, t);
    }

    /**
     * Ignores DISABLED, so this message prints even at RELEASE level.
     */
    public static void eWithForce(String message) {
        Log.e(TAG, message);
    }

}
