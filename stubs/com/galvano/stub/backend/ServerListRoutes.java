/*
 * Part of the backend stand-in (see BackendStub): the branch URL's server list and the
 * common-server checks. Every listed URL points back at the stand-in itself.
 */
package com.galvano.stub.backend;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListRoutes {
    public static final String BRANCH_PATH = "/branch";

    static void register(final BackendStub stub) {
        stub.route(BRANCH_PATH, call -> {
            int gameCode = Integer.parseInt(call.param("gcode"));
            if (gameCode <= 0) {
                throw new BackendStub.ApiError(-102, "INVALID_GAME_CODE");
            }
            try {
                String base = stub.url();
                return new JSONObject()
                        .put("account_url", base + "/account")
                        .put("contents_url", base + "/content")
                        .put("billing_url", base + "/bill")
                        .put("system_url", base + "/common")
                        .put("message_url", base + "/message")
                        .put("log_url", base + "/log");
            } catch (JSONException e) {
                throw new BackendStub.ApiError(-500, e.getMessage());
            }
        });
        stub.route("/common/user/get-google-link-user", call -> {
            call.param("gcode");
            if (!stub.googleLinkedJdids.contains(call.param("jdid"))) {
                throw new BackendStub.ApiError(-100, "NOT_EXIST_GOOGLE_LINK_USER");
            }
            return new JSONObject();
        });
    }
}
