package com.galvano.tr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The OBB (APK expansion file) download service that AlarmReceiver hands the download alarms to.
 * The Play licence public key is the game's setting: manifest meta-data com.galvano.tr.OBB_PUBLIC_KEY,
 * empty as shipped.
 */
public class OBBDownloaderService extends DownloaderService {
    private static final String PUBLIC_KEY_META_DATA = "com.galvano.tr.OBB_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{17, -53, 88, 4, -120, 61, 9, -7, 102, 33, -90, 45, 12, -66, 71, 3, -18, 95, -40, 26};

    @Override
    public String getPublicKey() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString(PUBLIC_KEY_META_DATA, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
