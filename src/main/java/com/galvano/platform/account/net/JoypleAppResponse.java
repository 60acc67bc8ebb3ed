package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a JoypleAppRequest: onComplete with the envelope's result, or onError.
 */
public abstract class JoypleAppResponse {
    public abstract void onComplete(JSONObject data, Response response) throws JSONException;

    public abstract void onError(Response response);
}
