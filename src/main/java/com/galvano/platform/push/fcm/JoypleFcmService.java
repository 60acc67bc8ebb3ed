/*
 * Handles Firebase messaging callbacks. A newly issued push token is forwarded to the
 * ResultReceiver held by the JoyplePushService singleton, and is dropped if no receiver is set.
 * Each incoming message is flattened into a Bundle, wrapped in a JoyplePushMessage and handed to
 * the JoypleNotificationHandler singleton.
 */
package com.galvano.platform.push.fcm;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.push.JoypleNotificationHandler;
import com.galvano.platform.push.JoyplePushMessage;
import com.galvano.platform.push.JoyplePushService;

import java.util.Iterator;
import java.util.Map;

public class JoypleFcmService extends FirebaseMessagingService {
	final String TAG = JoypleUtil.GetClassTagName(JoypleFcmService.class);

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d(TAG, "new Issued Token - " + token);
		sendTokenToReceiver(token);
	}

	private void sendTokenToReceiver(String id) {
		JoypleLogger.d(TAG + "sendTokenToReceiver");

		ResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
		if (receiver == null) {
			JoypleLogger.d(TAG + "JoyplePushService receiver is null!!!!!");
			return;
		}

		Bundle resultData = new Bundle();
		resultData.putString("service_tag", TAG);

		// A null or empty token is reported as result code 1 with no data. Any other token is sent
		// as code -1 in a bundle holding service_tag and registration_id.
		if (TextUtils.isEmpty(id)) {
			receiver.send(1, null);
		} else {
			resultData.putString("registration_id", id);
			receiver.send(-1, resultData);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		Bundle extra = new Bundle();
		RemoteMessage.Notification notification = message.getNotification();

		// A data payload wins over the notification. The sender is stored under topic before the
		// data keys are copied, so a data key named topic overwrites it. With no data and no
		// notification, an empty bundle is still passed on.
		if (message.getData().size() > 0) {
			Iterator<Map.Entry<String, String>> iterator = message.getData().entrySet().iterator();
			// CUSTOM의 Topic추가
			extra.putString("topic", message.getFrom());

			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				extra.putString(entry.getKey(), entry.getValue());
			}
		} else if (message.getNotification() != null) {
			notification = message.getNotification();
			extra.putString("title", notification.getTitle());
			extra.putString("body", notification.getBody());
		}

		Context context = getApplicationContext();

		JoyplePushMessage pushMessage = new JoyplePushMessage(context, extra);
		JoypleNotificationHandler.getInstance().onReceive(context, pushMessage);
	}
}
