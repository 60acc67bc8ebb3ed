/*
 * Receives the JoypleResult of an SDK call; check isSuccess before reading the content.
 */
package com.galvano.platform.common.core;

public interface IJoypleResultCallback<T> {
    void onResult(JoypleResult<T> result);
}
