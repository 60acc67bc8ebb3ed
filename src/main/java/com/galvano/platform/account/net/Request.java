package com.galvano.platform.account.net;

import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One account-server request: URL, parameters, credentials by request type, body format. The
 * answer reaches the JoypleAppResponse on the main thread.
 */
public abstract class Request {
    private static final String TAG = JoypleUtil.GetClassTagName(Request.class);

    /**
     * GUEST: no user credential; COMMON: the game's client secret; API: the user's access token;
     * AUTHORIZATION: the user's refresh token (session checks and reissue).
     */
    public enum RequestType {
        GUEST, COMMON, API, AUTHORIZATION
    }

    public enum ContentType {
        FORM, JSON
    }

    public enum BodyType {
        NORMAL, JSON
    }

    static final String CLIENT_SECRET_HEADER = "Client-Secret";
    static final String AUTHORIZATION_HEADER = "Authorization";

    protected final String mUrl;
    protected final Map<String, Object> mParams = new LinkedHashMap<String, Object>();
    protected final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    protected RequestType mRequestType = RequestType.API;
    protected ContentType mContentType = ContentType.FORM;
    protected BodyType mBodyType = BodyType.NORMAL;
    protected HttpMethod mMethod = HttpMethod.GET;

    protected Request(String url) {
        mUrl = url;
    }

    public void addParameter(String key, Object value) {
        mParams.put(key, value);
    }

    public void setRequestType(RequestType requestType) {
        mRequestType = requestType;
    }

    public void setContentType(ContentType contentType) {
        mContentType = contentType;
    }

    public void setBodyType(BodyType bodyType) {
        mBodyType = bodyType;
    }

    /** The full URL: a path of the account API is resolved against the account server. */
    public String getApiPath() {
        return JoypleAccountAPI.getUrl(mUrl);
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getRequestBody() {
        return new JSONObject(mParams).toString();
    }

    protected boolean isJsonBody() {
        return mBodyType == BodyType.JSON || mContentType == ContentType.JSON;
    }

    /** Puts the credential headers of the request type. */
    protected void addCredentials() {
        if (mRequestType != RequestType.GUEST) {
            mHeaders.put(CLIENT_SECRET_HEADER, String.valueOf(Joyple.getInstance().getClientSecret()));
        }
        if (mRequestType == RequestType.API) {
            mHeaders.put(AUTHORIZATION_HEADER, "Bearer " + TokenManager.getInstance().getAccessToken());
        } else if (mRequestType == RequestType.AUTHORIZATION) {
            mHeaders.put(AUTHORIZATION_HEADER, "Bearer " + TokenManager.getInstance().getRefreshToken());
        }
    }

    /** Hands a parsed answer (or a failure) to the handler on the main thread, logging it. */
    protected void deliver(final Response response, final JoypleAppResponse handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccess()) {
                    JoypleAccountLogger.httpResponseLog(response);
                    try {
                        handler.onComplete(response.getJoypleObject().getResult(), response);
                    } catch (JSONException e) {
                        JoypleLogger.e(e, TAG + "onComplete: %s", e.getMessage());
                    }
                } else {
                    JoypleAccountLogger.httpErrorLog(response);
                    handler.onError(response);
                }
            }
        });
    }
}
