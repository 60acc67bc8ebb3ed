/*
 * Part of the backend stand-in (see BackendStub): the branch URL's server list and the
 * common-server checks. Every listed URL points back at the stand-in itself.
 */
package com.galvano.stub.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ServerListRoutes {
    /** Mobile country codes of the countries the stand-in knows. */
    static final Map<String, String> COUNTRY_BY_MCC = Map.of("450", "KR", "440", "JP", "460", "CN", "466", "TW",
            "452", "VN", "310", "US", "234", "GB");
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
        stub.route("/common/country/code", call -> {
            call.param("gcode");
            String country = COUNTRY_BY_MCC.get(call.opt("mcc"));
            if (country == null) {
                throw new BackendStub.ApiError(-100, "UNKNOWN_COUNTRY");
            }
            try {
                return new JSONObject().put("country_code", country);
            } catch (JSONException e) {
                throw new BackendStub.ApiError(-500, e.getMessage());
            }
        });
    }
}
