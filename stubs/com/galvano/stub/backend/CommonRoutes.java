/*
 * Part of the backend stand-in (see BackendStub): the common server's key info, policies,
 * notices, maintenance and community URL, the users' policy agreements (content server), the
 * advertising-id collection (account server) and the log collector. It hands out one AES key per
 * client secret and decrypts what the SDK sends with it.
 */
package com.galvano.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonRoutes {
    /** Game code the stand-in holds a running maintenance for (see maintenances). */
    public static final int MAINTENANCE_GAME_CODE = 1099;
    /** Game whose key info lets a link that meets another account's sign-in offer the switch (client secret secret-1031). */
    public static final int DUPLICATE_LINK_GAME_CODE = 1031;
    /** Game whose key info leaves such a link to the game, without the SDK's UI (client secret secret-1032). */
    public static final int NO_LINK_UI_GAME_CODE = 1032;

    private static final Map<BackendStub, CommonRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<BackendStub, CommonRoutes>());

    /** Client secret -> {hex key, hex iv}, handed out by key/info. */
    public final Map<String, String[]> keys = new ConcurrentHashMap<>();
    /** Game code -> {flag, bypass_userkey, title, content, url, platform, gserver}; start/end are around now. */
    public final Map<Integer, JSONObject> maintenances = new ConcurrentHashMap<>();
    /** Notices: {idx, title, content, min_lv, market (0 = all), userkey ("" = everyone)}. */
    public final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** userkey -> policy type -> agreed, as each user last sent them. */
    public final Map<String, Map<String, Boolean>> userPolicies = new ConcurrentHashMap<>();
    /** Every advertising id collected, decrypted: {userkey, udid, adid, adid_state}. */
    public final List<JSONObject> adids = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every log received: {header: joyple_log JSON, body: log JSON}. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** While true the log collector answers an error. */
    public volatile boolean logServerDown = false;

    private final BackendStub mStub;

    private CommonRoutes(BackendStub stub) {
        mStub = stub;
        try {
            maintenances.put(MAINTENANCE_GAME_CODE, new JSONObject().put("flag", 2).put("bypass_userkey", "")
                    .put("title", "Server maintenance").put("content", "The game is being updated.")
                    .put("url", "").put("platform", 0).put("gserver", ""));
            notices.add(new JSONObject().put("idx", 1).put("title", "Welcome").put("content", "Season one starts now.")
                    .put("min_lv", 0).put("market", 0).put("userkey", ""));
            notices.add(new JSONObject().put("idx", 2).put("title", "Veterans' event").put("content", "For level 10 and up.")
                    .put("min_lv", 10).put("market", 0).put("userkey", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CommonRoutes of(BackendStub stub) {
        return ALL.get(stub);
    }

    static void register(final BackendStub stub) {
        final CommonRoutes routes = new CommonRoutes(stub);
        ALL.put(stub, routes);
        stub.route("/common/key/info", json(routes::keyInfo));
        stub.route("/common/policy/info", json(routes::policyUrls));
        stub.route("/common/v2/policy/info", json(routes::policyInfo));
        stub.route("/common/integrate/notice/list", json(routes::noticeList));
        stub.route("/common/urgent-notice/info", json(routes::maintenance));
        stub.route("/common/community/url", json(call -> new JSONObject().put("url",
                stub.url() + "/community/" + call.param("gcode") + "?lang=" + call.opt("lan"))));
        stub.route("/log/clients", json(routes::log));
        stub.route("/content/v2/users/policy", json(routes::userPolicy));
        stub.route("/content/v2/users/policy/update", json(routes::updateUserPolicy));
        // The account server's path (JoypleAccountAPI.ADVERTISINGID_COLLECT_URI).
        stub.route("/account/user/adid", json(routes::collectAdid));
    }

    interface JsonRoute {
        JSONObject handle(BackendStub.Call call) throws BackendStub.ApiError, JSONException;
    }

    /** A route whose JSON building failure answers -500. */
    static BackendStub.Route json(final JsonRoute route) {
        return call -> {
            try {
                return route.handle(call);
            } catch (JSONException e) {
                throw new BackendStub.ApiError(-500, e.getMessage());
            }
        };
    }

    private JSONObject keyInfo(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String secret = call.param("c");
        String[] key = keys.computeIfAbsent(secret, s -> new String[]{randomHex(16), randomHex(16)});
        return new JSONObject().put("joyple_notice_ui", 1)
                .put("sdk_ui_account_link_flag", secret.equals("secret-" + NO_LINK_UI_GAME_CODE) ? 0 : 1)
                .put("sdk_account_link_enable_duplicate_flag", secret.equals("secret-" + DUPLICATE_LINK_GAME_CODE) ? 1 : 0)
                .put("webview_rotation", 0)
                .put("helpdesk_webview_rotation", 0).put("aos_log_level", 3)
                .put("t", 1).put("k", key[0]).put("i", key[1]);
    }

    /** The click-bar policy pages: url1 privacy, url2 terms of service. */
    private JSONObject policyUrls(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String base = mStub.url() + "/policy/" + call.param("gcode") + "/" + lang(call);
        return new JSONObject().put("url1", base + "/privacy").put("url2", base + "/terms");
    }

    /** The policies a player must see: terms and privacy required, night push optional. */
    private static final String[][] POLICIES = {
            {"2", "PRIVACY", "Y", "/privacy", "(Required) Privacy policy"},
            {"1", "SERVICE", "Y", "/terms", "(Required) Terms of service"},
            {"3", "NIGHT_PUSH", "N", "", "Night-time push messages"}};

    private JSONObject policyInfo(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String base = mStub.url() + "/policy/" + call.param("gcode") + "/" + lang(call);
        JSONArray info = new JSONArray();
        for (String[] policy : POLICIES) {
            info.put(new JSONObject().put("ordering", Integer.parseInt(policy[0])).put("type", policy[1])
                    .put("required", policy[2]).put("url", policy[3].isEmpty() ? "" : base + policy[3])
                    .put("comment", policy[4]).put("company", "Galvano").put("agreed", false));
        }
        return new JSONObject().put("info", info);
    }

    /** The signed-in user's agreement to each policy (refresh token), "N" until agreed. */
    private JSONObject userPolicy(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        call.param("isClickbar");
        Map<String, Boolean> agreed = userPolicies.getOrDefault(byRefreshToken(call), Collections.<String, Boolean>emptyMap());
        JSONArray info = new JSONArray();
        for (String[] policy : POLICIES) {
            info.put(new JSONObject().put("type", policy[1]).put("required", policy[2])
                    .put("agreed", Boolean.TRUE.equals(agreed.get(policy[1])) ? "Y" : "N"));
        }
        return new JSONObject().put("info", info);
    }

    private JSONObject updateUserPolicy(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String userkey = byRefreshToken(call);
        JSONArray list = call.json == null ? null : call.json.optJSONArray("agreedPolicyList");
        if (list == null) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_agreedPolicyList");
        }
        Map<String, Boolean> agreed = userPolicies.computeIfAbsent(userkey, k -> new ConcurrentHashMap<String, Boolean>());
        for (int i = 0; i < list.length(); i++) {
            String type = list.getJSONObject(i).optString("type");
            String value = list.getJSONObject(i).optString("agreed");
            if (!type.matches("PRIVACY|SERVICE|NIGHT_PUSH|SERVICE_AD|AD") || !value.matches("[YN]")) {
                throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_agreedPolicyList");
            }
            agreed.put(type, value.equals("Y"));
        }
        return new JSONObject();
    }

    private String byRefreshToken(BackendStub.Call call) throws BackendStub.ApiError {
        AccountRoutes accounts = AccountRoutes.of(mStub);
        String bearer = call.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", "");
        String userkey = accounts.refreshTokens.get(bearer);
        if (userkey == null || !accounts.accounts.containsKey(userkey)) {
            throw new BackendStub.ApiError(-402, "INVALID_REFRESH_TOKEN");
        }
        return userkey;
    }

    /** The signed-in user's advertising id; userkey, udid and adid come AES-encrypted ("" adid when tracking is off). */
    private JSONObject collectAdid(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String secret = call.param("c");
        AccountRoutes.Account account = AccountRoutes.of(mStub).user(call);
        String userkey = decrypt(secret, call.param("userkey"));
        if (!userkey.equals(account.userkey)) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_userkey");
        }
        String adid = call.opt("adid").isEmpty() ? "" : decrypt(secret, call.opt("adid"));
        adids.add(new JSONObject().put("userkey", userkey).put("udid", decrypt(secret, call.param("udid")))
                .put("adid", adid).put("adid_state", Integer.parseInt(call.param("adid_state"))));
        return new JSONObject();
    }

    /** Notices for this market and level; a uid (AES with the game's key) also gets that user's own. */
    private JSONObject noticeList(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        call.param("gcode");
        String secret = call.param("clientSecret");
        int market = Integer.parseInt(call.param("market"));
        int level = call.params.containsKey("lv") ? Integer.parseInt(call.opt("lv")) : 0;
        String userKey = "";
        if (call.params.containsKey("uid")) {
            userKey = decrypt(secret, call.opt("uid"));
        }
        JSONArray list = new JSONArray();
        synchronized (notices) {
            for (JSONObject notice : notices) {
                boolean forUser = notice.optString("userkey").isEmpty() || notice.optString("userkey").equals(userKey);
                boolean forMarket = notice.optInt("market") == 0 || notice.optInt("market") == market;
                if (forUser && forMarket && level >= notice.optInt("min_lv")) {
                    list.put(new JSONObject().put("idx", notice.getInt("idx")).put("title", notice.getString("title"))
                            .put("content", notice.getString("content")));
                }
            }
        }
        JSONObject result = new JSONObject().put("lan", call.opt("lan")).put("notices", list);
        if (!userKey.isEmpty()) {
            result.put("userkey", userKey);
        }
        return result;
    }

    /** The game's maintenance, running from an hour ago to two hours ahead; -700 when there is none. */
    private JSONObject maintenance(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        JSONObject held = maintenances.get(Integer.parseInt(call.param("gcode")));
        if (held == null) {
            throw new BackendStub.ApiError(-700, "NOT_EXIST_MAINTENANCE");
        }
        long now = System.currentTimeMillis() / 1000L;
        JSONObject check = new JSONObject().put("flag", held.getInt("flag")).put("bypass_userkey", held.getString("bypass_userkey"));
        JSONObject info = new JSONObject().put("idx", 1).put("title", held.getString("title"))
                .put("content", held.getString("content")).put("url", held.getString("url"))
                .put("platform", held.getInt("platform")).put("gserver", held.getString("gserver"))
                .put("start_date", now - 3600).put("end_date", now + 7200);
        return new JSONObject().put("joyple_check", check).put("info", info);
    }

    private JSONObject log(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        if (logServerDown) {
            throw new BackendStub.ApiError(-500, "LOG_SERVER_DOWN");
        }
        String header = call.headers.get("joyple_log");
        if (header == null || call.json == null) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_joyple_log");
        }
        JSONObject headerJson = new JSONObject(header);
        if (!headerJson.optString("log_type").equals(call.json.optString("log_type"))) {
            throw new BackendStub.ApiError(-101, "LOG_TYPE_MISMATCH");
        }
        logs.add(new JSONObject().put("header", headerJson).put("body", call.json));
        return new JSONObject();
    }

    /** Reverses the SDK's AES (CBC, PKCS5) hex with the key handed out to this client secret. */
    public String decrypt(String secret, String hex) throws BackendStub.ApiError {
        String[] key = keys.get(secret);
        if (key == null) {
            throw new BackendStub.ApiError(-103, "NO_KEY_FOR_CLIENT");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(key[0]), "AES"), new IvParameterSpec(fromHex(key[1])));
            return new String(cipher.doFinal(fromHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BackendStub.ApiError(-104, "DECRYPT_FAILED");
        }
    }

    private static String lang(BackendStub.Call call) {
        return call.opt("lan").isEmpty() ? "en" : call.opt("lan");
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
