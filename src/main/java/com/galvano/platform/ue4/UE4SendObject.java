/*
 * Builds the reply to a call made from the UE4 native side, turns it into one JSON string and
 * hands that string to the native method nativeRequestJoypleResult. Callers fill a Builder with a
 * callback id, a status and, optionally, a method name, error code, error message, log tag and
 * response data. The data can be a JSONObject, a Map or both. They then call build and
 * SendUE4Message. The message sent carries status, method_name, callback_id and is_keep_callback,
 * plus a result object holding data and error.
 */
package com.galvano.platform.ue4;

import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UE4SendObject {
    private String mCallbackId, mMethodName, mErrorMessage, mLogTag;
    private Integer mStatus, mErrorCode;
    private boolean mbIsKeepCallback;
    private JSONObject mResponseDataJSON;
    private Map<String, Object> mResponseDataMap;

    /**
     * Status becomes 1 on success and 0 otherwise. The result's error code and message are copied
     * even on success, and the constructor then drops a code of 0. No log tag is set here.
     */
    public static Builder CreateDefaultSendObjectBuilder(String callbackId, String method_name, JoypleResult result) {
        Builder builder = new Builder(callbackId, result.isSuccess() ? 1 : 0);
        builder.methodName(method_name);
        builder.errorCode(result.getErrorCode());
        builder.errorMessage(result.getErrorMessage());
        return builder;
    }

    public static class Builder {
        private final String mCallbackId;
        private final Integer mStatus;
        private final boolean mbIsKeepCallback;
        private String mMethodName, mErrorMessage, mLogTag = null;
        private Integer mErrorCode;
        private Map<String, Object> mResponseDataMap;
        private JSONObject mResponseDataJSON;

        /**
         * The keep-callback flag is false with this form; use the three-argument constructor to
         * send true.
         */
        public Builder(String callbackId, Integer status) {
            mCallbackId = callbackId;
            mStatus = status;
            mbIsKeepCallback = false;
        }

        public Builder(String callbackId, Integer status, boolean is_keep_callback) {
            mCallbackId = callbackId;
            mStatus = status;
            mbIsKeepCallback = is_keep_callback;
        }

        public Builder methodName(String method_name) {
            mMethodName = method_name;
            return this;
        }

        public Builder errorCode(Integer error_code) {
            mErrorCode = error_code;
            return this;
        }

        public Builder errorMessage(String error_message) {
            mErrorMessage = error_message;
            return this;
        }

        /**
         * Map data and JSON data can both be set. When sending, the map's entries are merged into
         * the JSON object and replace any key with the same name.
         */
        public Builder responseData(Map<String, Object> responseDataMap) {
            mResponseDataMap = responseDataMap;
            return this;
        }

        public Builder responseData(JSONObject responseDataJSON) {
            mResponseDataJSON = responseDataJSON;
            return this;
        }

        public Builder logTag(String log_tag) {
            mLogTag = log_tag;
            return this;
        }

        public UE4SendObject build() {
            return new UE4SendObject(this);
        }
    }

    private UE4SendObject(Builder builder) {
        mCallbackId = builder.mCallbackId;
        mStatus = builder.mStatus;
        mbIsKeepCallback = builder.mbIsKeepCallback;
        mMethodName = builder.mMethodName;
        mErrorCode = builder.mErrorCode;
        // 에러 코드 0은 에러 없음으로 취급한다.
        if (mErrorCode != null && mErrorCode == 0) {
            // A null code is later put into the error object, and JSONObject.put with null removes
            // the key, so a code of 0 yields an error object with no error_code entry.
            mErrorCode = null;
        }
        mErrorMessage = builder.mErrorMessage;
        mResponseDataJSON = builder.mResponseDataJSON;
        mResponseDataMap = builder.mResponseDataMap;
        mLogTag = builder.mLogTag;
    }

    public void SendUE4Message() {
        final JSONObject message = new JSONObject();
        try {
            JSONObject result = new JSONObject();
            JSONObject error = new JSONObject();

            // With no JSON data set, result.data is sent as {} rather than left out.
            if (mResponseDataJSON == null)
                mResponseDataJSON = new JSONObject();

            error.put("error_code", mErrorCode);
            error.put("error_message", mErrorMessage);

            if (mResponseDataMap != null) {
                // The map is merged into the stored JSON object itself, so the object later
                // returned by getResponseData also holds the map's entries.
                mapToJSON( mResponseDataJSON, mResponseDataMap );
            }

            result.put("data", mResponseDataJSON);
            result.put("error", error);

            message.put("status", mStatus);
            message.put("method_name", mMethodName);
            message.put("callback_id", mCallbackId);
            message.put("is_keep_callback", mbIsKeepCallback);
            message.put("result", result);

        } catch (JSONException e) {
            JoypleLogger.d(mLogTag + " JSONException = %s", e.getMessage());
        }

        JoypleLogger.d(mLogTag + " " + mMethodName + " callback + " + message.toString());
        nativeRequestJoypleResult(message.toString());
    }

    /**
     * Copies each map entry into root. Nested maps become nested JSON objects through recursion,
     * lists become JSON arrays of their items as they stand, and any other value is put directly.
     * For example, {"a":{"b":1},"c":[2,3]} becomes the same shape in JSON. A JSONException ends
     * the loop, so the remaining keys are left out.
     */
    private void mapToJSON(JSONObject root, Map<String, Object> map) {
        try {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if (value instanceof Map) {
                    JSONObject nested = new JSONObject();
                    mapToJSON( nested, (Map<String, Object>) value);
                    root.put(key, nested);
                } else if (value instanceof List){
                    JSONArray array = new JSONArray();
                    for ( Object item : (List)value ) {
                        array.put(item);
                    }
                    root.put(key, array);
                } else {
                    root.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCallbackId() { return mCallbackId; }
    public Integer getStatus() { return mStatus; }
    public String getMethodName() { return mMethodName; }
    public Integer getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }
    public JSONObject getResponseData() { return mResponseDataJSON; }
    public String getLogTag() { return mLogTag; }

    /**
     * Implemented in native code; it receives the whole message as JSON text.
     */
    public native void nativeRequestJoypleResult(String msg);
}
