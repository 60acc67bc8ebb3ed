/*
 * Stand-in for the APK expansion downloader library's download service, which can't be had here.
 * A download needs a Play licence, and this stand-in's licence check always refuses: the service
 * logs the refusal and stops without downloading anything.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    /** The app's Play licence public key (base64). */
    public abstract String getPublicKey();

    /** Salt for the licence response cache. */
    public abstract byte[] getSALT();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicence(getPublicKey(), getSALT())) {
            Log.w(TAG, "licence check refused: nothing is downloaded");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** No licence server here: always refuses. */
    private boolean checkLicence(String publicKey, byte[] salt) {
        return false;
    }
}
