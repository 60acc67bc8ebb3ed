package com.galvano.platform.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

public class JoypleUtil {

    /**
     * Manifest meta-data that turns debug logging on whatever level the game sets.
     */
    static final String FORCE_DEBUG_LOG_META_KEY = "joyple_force_debug_log";

    /**
     * "[SimpleName] ", the prefix of every log line of that class.
     */
    public static String GetClassTagName(Class<?> clazz) {
        return "[" + clazz.getSimpleName() + "] ";
    }

    public static boolean IsForceDebugLog(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta != null && meta.getBoolean(FORCE_DEBUG_LOG_META_KEY, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideSoftHomeKey(View decorView, int uiOptions) {
        if (decorView != null) {
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static boolean isValidateEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 8 to 20 characters with at least one letter and one digit.
     */
    public static boolean isValidatePassword(String password) {
        return password != null && password.matches("^(?=.*[A-Za-z])(?=.*[0-9]).{8,20}$");
    }
}
