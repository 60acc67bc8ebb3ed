/*
 * Receives Firebase Cloud Messaging callbacks and passes them into the rest of the messaging
 * module. A newly issued token is forwarded through the ResultReceiver held by JoypleMessageImpl.
 * Each incoming message is flattened into a Bundle, wrapped in a JoyplePushMessage and handed to
 * the shared JoypleNotificationHandler for display. The receiver has to be set on
 * JoypleMessageImpl before a token arrives; otherwise the token is dropped and only a log line
 * remains.
 */
package com.galvano.platform.message.fcm;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.JoypleMessageImpl;
import com.galvano.platform.message.internal.JoypleNotificationHandler;
import com.galvano.platform.message.model.JoyplePushMessage;

import java.util.Map;

public class JoypleFcmService extends FirebaseMessagingService {
    final String TAG = JoypleUtil.GetClassTagName(JoypleFcmService.class);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "new Issued Token");

        sendTokenToReceiver(token);
    }

    /**
     * A null or empty token is reported with result code 1 and no bundle. A non-empty token is
     * sent with code -1 and a bundle carrying the token under "registration_id" along with this
     * service's tag.
     */
    private void sendTokenToReceiver(@Nullable String token) {
        JoypleLogger.d(TAG + "sendTokenToReceiver");
        ResultReceiver receiver = JoypleMessageImpl.GetInstance().GetReceiver();

        if(receiver == null) {
            JoypleLogger.d(TAG + "JoyplePushService receiver is null!!!!!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("service_tag", TAG);
        if(TextUtils.isEmpty(token)) {
            receiver.send(1, null);
        } else {
            bundle.putString("registration_id", token);
            receiver.send(-1, bundle);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data payload takes precedence; otherwise fall back to the notification payload
        Bundle bundle = new Bundle();
        if (remoteMessage.getData().size() > 0) {
            // The sender is stored under "topic" before the data entries are copied, so a data key
            // that is itself named "topic" overwrites it.
            bundle.putString("topic", remoteMessage.getFrom());

            Map<String, String> data = remoteMessage.getData();
            for(String key : data.keySet())
                bundle.putString(key, data.get(key));
        } else if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            bundle.putString(JoyplePushMessage.TITLE_TAG, notification.getTitle());
            bundle.putString(JoyplePushMessage.MESSAGE_TAG, notification.getBody());
        }

        // If the message has neither payload, the bundle is empty but not null, so isAvailable
        // still passes and the handler goes on with an empty title and content.
        Context context = getApplicationContext();
        JoyplePushMessage pushMessage = new JoyplePushMessage(context, bundle);
        JoypleNotificationHandler.GetInstance().onReceive(context, pushMessage);
    }

}
