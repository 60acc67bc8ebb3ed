package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

import java.util.Map;

/**
 * What came back for a Request: the envelope, or the client-side failure.
 */
public class Response {
    private final Request mRequest;
    private final int mResponseCode;
    private final String mResponseBody;
    private final JoypleObject mJoypleObject;
    private final JoypleException mException;

    private Response(Request request, int responseCode, String responseBody, JoypleObject joypleObject, JoypleException exception) {
        mRequest = request;
        mResponseCode = responseCode;
        mResponseBody = responseBody;
        mJoypleObject = joypleObject;
        mException = exception;
    }

    /** A server answer; a server error carries its API error in the exception too. */
    static Response create(Request request, JSONObject body) {
        JoypleObject object = JoypleObject.Factory.create(body);
        JoypleException exception = null;
        if (!object.isSuccess()) {
            JoypleAPIError error = object.getAPIError();
            exception = error == null
                    ? JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.INVALID_RESPONSE)
                    : new JoypleException(error.getErrorType());
            if (error != null) {
                exception.setAPIError(error);
            }
        }
        return new Response(request, 200, body.toString(), object, exception);
    }

    /** No answer: the network failed or the body was no JSON envelope. */
    static Response failed(Request request, int code, String message) {
        // -2: the body was no JSON; any other code: no answer or an HTTP error status.
        JoypleExceptionType type = code == -2 ? JoypleExceptionType.INVALID_RESPONSE : JoypleExceptionType.NETWORK_UNSTABLE;
        return new Response(request, code, message, null, JoypleException.getJoypleExceptionTemplate(type));
    }

    boolean isSuccess() {
        return mJoypleObject != null && mJoypleObject.isSuccess();
    }

    /** The server's error, or the code and type of a client-side failure; null on success. */
    public JoypleAPIError getAPIError() {
        return mException == null ? null : mException.getAPIError();
    }

    public Request getRequest() {
        return mRequest;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    public JoypleObject getJoypleObject() {
        return mJoypleObject;
    }

    public JoypleException getException() {
        return mException;
    }

    public static String getArrangeHeaders(Map<String, String> headers) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            out.append("   ").append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        return out.toString();
    }
}
