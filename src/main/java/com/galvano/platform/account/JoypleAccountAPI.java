/*
 * Holds the account server's endpoint paths and builds token requests. getUrl turns a path into a
 * full URL at send time by putting the account server URL from JoypleServer in front of it; a
 * value that already contains "://", or null, passes through untouched. getAuthorizationRequest
 * copies the given parameters into an AuthorizationRequest typed AUTHORIZATION and keeps the
 * callback on it. requestAPI posts that request, wraps the answer's JSON in a JoypleToken for the
 * stored callback, or passes the failed Response on unchanged.
 */
package com.galvano.platform.account;

import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.server.JoypleServer;

import org.json.JSONObject;

import java.util.Map;

/**
 * Paths of the account server's API. Each is resolved against the account server URL when the
 * request is sent (getUrl), so a server list fetched later still applies.
 */
public class JoypleAccountAPI {
    // sign-in and session
    public static final String ACCOUNT_CHECK_URI = "/auth/check";
    public static final String LOGIN_URI = "/auth/login";
    public static final String REISSUED_URI = "/auth/reissue";
    public static final String LOGOUT_URI = "/auth/logout";
    public static final String GUEST_CHECK_URI = "/auth/guest/check";
    public static final String GUEST_RESET_URI = "/auth/guest/reset";
    public static final String APPLE_LOGIN_URI = "/auth/apple";
    public static final String FIND_PW_URI = "/auth/password/find";
    // the signed-in user
    public static final String PROFILE_URI = "/user/profile";
    public static final String WITHDRAW_URI = "/user/withdraw";
    public static final String THIRD_PARTY_ACCOUNT_LINK_URI = "/user/link";
    public static final String VERIFY_ACCOUNT_URI = "/user/verify";
    public static final String MERGE_ACCOUNT_URI = "/user/merge";
    public static final String PASSWORD_CHECK_URI = "/user/password/check";
    public static final String PASSWORD_CHANGE_URI = "/user/password/change";
    public static final String AUTH_EMAIL_SEND_URI = "/user/email/auth";
    public static final String ADVERTISINGID_COLLECT_URI = "/user/adid";
    public static final String CUSTOMER_SERVICE_URI = "/user/cs/url";
    public static final String REAL_NAME_CHECK_URI = "/user/realname/check";
    public static final String REAL_NAME_DUPLICATE_URI = "/user/realname/duplicate";
    public static final String REAL_NAME_ADD_URI = "/user/realname/add";
    // friends
    public static final String FRIENDS_URI = "/friends";
    public static final String FRIENDS_ADD_URI = "/friends/add";
    public static final String FRIENDS_STATUS_URI = "/friends/status";
    public static final String USERS_SEARCH_URI = "/friends/search";
    public static final String INVITED_COUNT_URI = "/friends/invited/count";

    /** A full URL stays as it is; a path is taken on the account server. */
    public static String getUrl(String uri) {
        // A value already carrying a scheme separator is taken as a complete URL; null is returned
        // as null rather than turned into a string.
        if (uri == null || uri.contains("://")) {
            return uri;
        }
        // Read on every call and not cached, so the server URL in effect when the request is sent
        // is the one used.
        return JoypleServer.getInstance().getAccountServerUrl() + uri;
    }

    /** A token request (refresh-token credential) whose answer is read as a JoypleToken. */
    public static AuthorizationRequest getAuthorizationRequest(String uri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        // The callback rides on the request itself, so requestAPI reaches it without a second
        // argument.
        AuthorizationRequest request = new AuthorizationRequest(uri, callback);
        request.setRequestType(JoypleAppRequest.RequestType.AUTHORIZATION);
        // params is iterated directly, so it must not be null; an empty map sends no parameters
        // beyond what the request adds itself.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            request.addParameter(param.getKey(), param.getValue());
        }
        return request;
    }

    /**
     * Only for requests from getAuthorizationRequest: success wraps the raw JSON in a JoypleToken
     * without checking that it holds tokens, and failure hands the Response to the same stored
     * callback.
     */
    public static void requestAPI(final AuthorizationRequest request) {
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                request.mCallback.onComplete(new JoypleToken(data), response);
            }

            @Override
            public void onError(Response response) {
                request.mCallback.onError(response);
            }
        });
    }

    public static class AuthorizationRequest extends JoypleAppRequest {
        /**
         * Set once in the constructor and read by requestAPI's anonymous response; package-private
         * so that response can reach it.
         */
        final ObjectCallback<JoypleToken> mCallback;

        AuthorizationRequest(String url, ObjectCallback<JoypleToken> callback) {
            super(url);
            mCallback = callback;
        }
    }
}
