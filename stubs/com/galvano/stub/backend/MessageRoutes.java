/*
 * Part of the backend stand-in (see BackendStub): the message server under /message. It keeps
 * each user's push tokens and push status, and sends a message to users by handing it to the FCM
 * stand-in for every token they registered (users who turned push off get nothing).
 */
package com.galvano.stub.backend;

import com.google.firebase.messaging.FcmStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageRoutes {
    static final int PUSH_ON = 0;
    static final int PUSH_OFF = 2;

    /** userkey -> (push token -> notice tag). */
    private final Map<String, Map<String, String>> mTokens = new ConcurrentHashMap<>();
    /** userkey -> push status. */
    private final Map<String, Integer> mStatus = new ConcurrentHashMap<>();

    static void register(BackendStub stub) {
        MessageRoutes routes = new MessageRoutes();
        stub.route("/message/push/token/register", routes::registerToken);
        stub.route("/message/push/token/unregister", routes::unregisterToken);
        stub.route("/message/push/status/update", routes::updateStatus);
        stub.route("/message/push/status", routes::status);
        stub.route("/message/send", routes::send);
    }

    private JSONObject registerToken(BackendStub.Call call) throws BackendStub.ApiError {
        String userKey = call.param("userkey");
        String token = call.param("push_token");
        String type = call.param("push_type");
        if (!type.equals("0") && !type.equals("1")) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_push_type");
        }
        mTokens.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).put(token, call.opt("notice_tag"));
        return null;
    }

    private JSONObject unregisterToken(BackendStub.Call call) throws BackendStub.ApiError {
        Map<String, String> tokens = mTokens.getOrDefault(call.param("userkey"), Collections.emptyMap());
        if (tokens.remove(call.param("push_token")) == null) {
            throw new BackendStub.ApiError(-201, "NOT_REGISTERED_PUSH_TOKEN");
        }
        return null;
    }

    private JSONObject updateStatus(BackendStub.Call call) throws BackendStub.ApiError {
        String userKey = call.param("userkey");
        int status = parseInt(call.param("status"), "status");
        if (status != PUSH_ON && status != PUSH_OFF) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_status");
        }
        mStatus.put(userKey, status);
        return null;
    }

    private JSONObject status(BackendStub.Call call) throws BackendStub.ApiError {
        return json("status", mStatus.getOrDefault(call.param("userkey"), PUSH_ON));
    }

    /** Sends {body: message} as a data message from app_id to every token of the listed users. */
    private JSONObject send(BackendStub.Call call) throws BackendStub.ApiError {
        call.param("userkey");
        String appId = call.param("app_id");
        String message = call.param("message");
        int sent = 0;
        for (String to : call.param("to_userkeys").split(",")) {
            to = to.trim();
            if (mStatus.getOrDefault(to, PUSH_ON) == PUSH_OFF) {
                continue;
            }
            for (String token : mTokens.getOrDefault(to, Collections.emptyMap()).keySet()) {
                if (FcmStandIn.send(token, new RemoteMessage(appId, Collections.singletonMap("body", message), null))) {
                    sent++;
                }
            }
        }
        return json("sent", sent);
    }

    private static int parseInt(String value, String name) throws BackendStub.ApiError {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_" + name);
        }
    }

    private static JSONObject json(String key, int value) throws BackendStub.ApiError {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new BackendStub.ApiError(-500, e.getMessage());
        }
    }
}
