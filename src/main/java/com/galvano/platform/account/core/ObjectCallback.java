package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * A typed answer to an account request.
 */
public interface ObjectCallback<T> {
    void onComplete(T object, Response response);

    void onError(Response response);
}
