/*
 * Results are made only through the nested Builder, whose values the private constructor copies
 * once. The static factories cover the usual cases: success with status 1, and failure with status
 * 0 plus a code and message.
 */
package com.galvano.platform.common.core;

/**
 * The outcome of one SDK call: status 1 is success, anything else failure with a code and message.
 */
public class JoypleResult<T> {
    private int mStatus;
    private T mContent;
    private int mErrorCode;
    private String mErrorMessage;

    private JoypleResult(Builder<T> builder) {
        mStatus = builder.mStatus;
        mContent = builder.mContent;
        mErrorCode = builder.mErrorCode;
        mErrorMessage = builder.mErrorMessage;
    }

    public static <T> JoypleResult<T> GetSuccessResult() {
        return new Builder<T>().status(1).build();
    }

    public static <T> JoypleResult<T> GetSuccessResult(T content) {
        return new Builder<T>().status(1).content(content).build();
    }

    public static <T> JoypleResult<T> GetFailResult(int errorCode, String errorMessage) {
        // Failure is written as status 0, while isSuccess treats every value other than 1 as
        // failure.
        return new Builder<T>().status(0).error(errorCode, errorMessage).build();
    }

    /**
     * Copies the other result's error code and message.
     */
    public static <T> JoypleResult<T> GetFailResult(JoypleResult<?> other) {
        // Only the error fields carry over and other's content is dropped, so the new result is a
        // failure even if other succeeded (code 0, null message).
        return GetFailResult(other.getErrorCode(), other.getErrorMessage());
    }

    /**
     * A result built without calling status() keeps the default 0 and so reads as failure.
     */
    public boolean isSuccess() {
        return mStatus == 1;
    }

    public int getStatus() {
        return mStatus;
    }

    public T getContent() {
        return mContent;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "JoypleResult{status=" + mStatus + ", content=" + mContent
                + ", errorCode=" + mErrorCode + ", errorMessage=" + mErrorMessage + "}";
    }

    /**
     * Values not set keep Java defaults: status 0, error code 0, null content and message. Each
     * build call yields a new result with the builder's current values.
     */
    public static class Builder<T> {
        private int mStatus;
        private T mContent;
        private int mErrorCode;
        private String mErrorMessage;

        public Builder<T> status(int status) {
            mStatus = status;
            return this;
        }

        public Builder<T> content(T content) {
            mContent = content;
            return this;
        }

        public Builder<T> error(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            return this;
        }

        public JoypleResult<T> build() {
            return new JoypleResult<T>(this);
        }
    }
}
