/*
 * Pairs a push registration token with the service that issued it. isEqualPushType compares that
 * service's integer code, 0 for FCM and 1 for ADM, against a type supplied by the caller.
 */
package com.galvano.platform.message.model;

import androidx.annotation.NonNull;

public class RegistrationID {
    public RegistrationID(@NonNull TYPE type, @NonNull String registrationID) {
        mType = type;
        mRegistrationID = registrationID;
    }

    public TYPE getType() { return mType; }

    public boolean isEqualPushType(int pushType) {
        return mType.getValue() == pushType;
    }

    public String getRegistrationID() {
        return mRegistrationID;
    }

    private String  mRegistrationID = "";
    private TYPE    mType;

    public enum TYPE {
        FCM(0),
        ADM(1);

        private int mValue;

        TYPE(int mValue) {
            this.mValue = mValue;
        }

        public int getValue() {
            return this.mValue;
        }
    }
}
