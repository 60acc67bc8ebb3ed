/*
 * Receives a background request's outcome: a result or an exception.
 */
package com.galvano.platform.common.internal.net.http;

public interface ResponseListener<T> {
    void onComplete(T response);

    void onException(OkHttpException e);
}
