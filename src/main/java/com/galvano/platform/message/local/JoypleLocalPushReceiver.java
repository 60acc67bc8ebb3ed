/*
 * Handles the broadcast for a scheduled local push. It first clears the stored event id, then
 * wraps the intent extras as a JoyplePushMessage and passes them to the same notification handler
 * that FCM messages use, so local and remote pushes share one display path.
 */
package com.galvano.platform.message.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.message.internal.JoypleNotificationHandler;
import com.galvano.platform.message.model.JoyplePushMessage;

public class JoypleLocalPushReceiver extends BroadcastReceiver {
    public static final  String  LOCAL_PUSH_EVENT_ID_TAG = "local_push_event_id";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        try {
            // When the intent has no event id extra, -1 is passed for removal.
            JoypleSharedPreferenceManager.removeLocalPushEventID(context, intent.getIntExtra(LOCAL_PUSH_EVENT_ID_TAG, -1));

            JoyplePushMessage joyplePushMessage = new JoyplePushMessage(context, intent.getExtras());
            JoypleNotificationHandler.GetInstance().onReceive(context, joyplePushMessage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
