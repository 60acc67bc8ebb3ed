/*
 * Stand-in for Google Play services' Task (play-services-tasks), which can't be had here: a
 * finished result or failure whose listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public T getResult() {
        return getResult(RuntimeException.class);
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (mException != null && type.isInstance(mException)) {
            throw type.cast(mException);
        }
        if (mException != null) {
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
