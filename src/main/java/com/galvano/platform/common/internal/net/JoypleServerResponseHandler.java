/*
 * Converts a server JSON reply, or an HTTP failure, into a JoypleResult and passes it to the
 * caller's callback. onComplete reads "status": 1 marks success with an optional "result" object,
 * and 0 marks failure with the code and type taken from "error". onException carries the
 * exception's error code and message into a failure result.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.internal.net.http.ResponseListener;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleServerResponseHandler implements ResponseListener<JSONObject> {

	private String mDesc;
	private IJoypleResultCallback<JSONObject> mCallback;

	public JoypleServerResponseHandler(String desc, IJoypleResultCallback<JSONObject> callback) {
		mDesc = desc;
		mCallback = callback;
	}

	@Override
	public void onComplete(JSONObject obj) {

        JoypleResult.Builder<JSONObject> builder = new JoypleResult.Builder<>();

        // optInt gives 0 when "status" is missing or not a number, so such a reply takes the
        // failure branch.
        int status = obj.optInt("status");

        if (status == 1) {
            try {
                builder.status(1);
                if (!obj.isNull("result")) {
                    // getJSONObject throws if "result" holds a non-object such as a string, which
                    // drops into the catch below.
                    builder.content(obj.getJSONObject("result"));
                }
            } catch (JSONException e) {
                // A malformed "result" turns the reply into a failure with code 0 and the parser's
                // message.
                builder.status(0)
                        .error(0, e.getMessage());
            }
        } else if (status == 0) {
            // A missing or null "error" gives code 0 and an empty type.
            JSONObject error = obj.optJSONObject("error") == null ? new JSONObject() : obj.optJSONObject("error");
            int errorCode = error.optInt("errorCode");
            String errorMsg = error.optString("errorType");
            builder.status(0)
                    .error(errorCode, errorMsg);
        }

        JoypleResult<JSONObject> result = builder.build();
        JoypleLogger.d(mDesc + ", " + result);
        // A null callback is allowed; the result is still built and logged.
        if (mCallback != null) {
            mCallback.onResult(result);
        }
	}

	@Override
	public void onException(OkHttpException e) {
		if (mCallback != null) {
			mCallback.onResult(JoypleResult.GetFailResult(e.getErrorCode(), e.getMessage()));
		}
	}
}
