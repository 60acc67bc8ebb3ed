/*
 * Push on and off states, with PUSH_ON carrying code 0 and PUSH_OFF code 2.
 */
package com.galvano.platform.message.model;

public enum PushStatus {
    PUSH_ON(0),
    PUSH_OFF(2);

    private int mValue;

    PushStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
