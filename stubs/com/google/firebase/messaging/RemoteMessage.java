/*
 * Stand-in for Firebase Messaging's incoming message (firebase-messaging), which can't be had here,
 * under the obfuscated names JoypleFcmService calls (a() sender, b() data payload, c() notification
 * payload a_2 with a() title and b() body), as the FCM stand-in (FcmStandIn) delivers them.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;
    private final a_2 mNotification;

    public RemoteMessage(String from, Map<String, String> data, a_2 notification) {
        mFrom = from;
        mData = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<String, String>(data));
        mNotification = notification;
    }

    /** getFrom. */
    public String a() {
        return mFrom;
    }

    /** getData. */
    public Map<String, String> b() {
        return mData;
    }

    /** getNotification. */
    public a_2 c() {
        return mNotification;
    }

    /** Notification: a() title, b() body. */
    public static class a_2 {
        private final String mTitle;
        private final String mBody;

        public a_2(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String a() {
            return mTitle;
        }

        public String b() {
            return mBody;
        }
    }
}
