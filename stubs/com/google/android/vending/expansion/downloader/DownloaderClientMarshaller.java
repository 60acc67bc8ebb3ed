/*
 * Stand-in for the APK expansion downloader library's client side, as the engine's AlarmReceiver
 * calls it, which can't be had here. It starts the app's download service unless the app's main
 * expansion file is already in the shared storage's Android/obb/<package>/.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Starts the download service (serviceClass) if the expansion file of this app version is missing. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        long version = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File main = new File(obbDir, "main." + version + "." + packageName + ".obb");
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
