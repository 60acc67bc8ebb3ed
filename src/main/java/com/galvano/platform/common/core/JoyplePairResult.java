/*
 * An immutable pair of two values of unrelated types, read back with GetFirst and GetSecond;
 * either may be null.
 */
package com.galvano.platform.common.core;

public class JoyplePairResult<A, B> {
    private final A mFirst;
    private final B mSecond;

    public JoyplePairResult(A first, B second) {
        mFirst = first;
        mSecond = second;
    }

    public A GetFirst() {
        return mFirst;
    }

    public B GetSecond() {
        return mSecond;
    }
}
