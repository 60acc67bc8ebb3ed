/*
 * Receives an alarm broadcast and passes its context and intent to the expansion downloader, which
 * starts OBBDownloaderService only if it finds a download is still required.
 */
package com.galvano.tr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Hand the alarm over to the expansion file downloader service
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OBBDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed, so onReceive still returns normally.
            e.printStackTrace();
        }
    }
}
