/*
 * Stand-in for Firebase Messaging's incoming message (firebase-messaging), which can't be had here,
 * with the members JoypleFcmService calls, as the FCM stand-in (FcmStandIn) delivers them.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase's class, built from a Bundle, this takes sender, data and notification directly
 * and offers only these three getters.
 */
public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        mFrom = from;
        mData = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<String, String>(data));
        mNotification = notification;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
