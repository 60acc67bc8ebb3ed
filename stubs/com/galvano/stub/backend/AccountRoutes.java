/*
 * Part of the backend stand-in (see BackendStub): the account server (/account: sign-in check,
 * login and join, token reissue, logout, guest check and reset, password, email, link, verify,
 * merge, withdraw, profile and profile image, customer-service URL, Chinese real name, friends)
 * and the common server's /common/user/services. Accounts, their sign-in identities ("login_type:id"),
 * devices and tokens are held in memory; the user is known by the token in "Authorization: Bearer".
 */
package com.galvano.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {
    private static final Map<BackendStub, AccountRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<BackendStub, AccountRoutes>());

    static final String GUEST = "1";
    static final String EMAIL = "3";
    static final String GOOGLE = "4";
    static final String KAKAO = "7";

    /** One account. */
    public static class Account {
        public final String userkey;
        public final int userNo;
        public String nickname;
        public String password = "";
        public int policy;
        public String profileImage = "";
        public String realName = "";
        public String idNumber = "";
        /** login_type -> id of each sign-in linked to the account, in link order. */
        public final Map<String, String> services = new LinkedHashMap<>();
        public final Set<String> devices = new LinkedHashSet<>();
        /** user_no -> status of each friend added. */
        public final Map<Integer, Integer> friends = new LinkedHashMap<>();
        /** userkey of another account that holds a sign-in this one tried to link. */
        public String duplicate;

        Account(String userkey, int userNo) {
            this.userkey = userkey;
            this.userNo = userNo;
            this.nickname = "user" + userNo;
        }
    }

    /** userkey -> account. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** "login_type:id" -> userkey. */
    public final Map<String, String> identities = new ConcurrentHashMap<>();
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Emails a verification mail was sent to, in order. */
    public final java.util.List<String> authMails = Collections.synchronizedList(new ArrayList<String>());

    private final BackendStub mStub;
    private int mNextUserNo = 1000;

    private AccountRoutes(BackendStub stub) {
        mStub = stub;
    }

    public static AccountRoutes of(BackendStub stub) {
        return ALL.get(stub);
    }

    /** Access tokens stop working (as when they time out); refresh tokens still do. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    static void register(final BackendStub stub) {
        final AccountRoutes r = new AccountRoutes(stub);
        ALL.put(stub, r);
        stub.route("/account/auth/check", CommonRoutes.json(r::check));
        stub.route("/account/auth/login", CommonRoutes.json(r::login));
        stub.route("/account/auth/reissue", CommonRoutes.json(call -> r.issue(r.byRefresh(call))));
        stub.route("/account/auth/logout", CommonRoutes.json(r::logout));
        stub.route("/account/auth/guest/check", CommonRoutes.json(call ->
                new JSONObject().put("exists", r.identities.containsKey(GUEST + ":" + call.param("jdid")) ? 1 : 0)));
        stub.route("/account/auth/guest/reset", CommonRoutes.json(r::resetGuest));
        stub.route("/account/auth/password/find", CommonRoutes.json(r::findPassword));
        stub.route("/account/user/profile", CommonRoutes.json(call -> r.profile(r.user(call))));
        stub.route("/account/user/withdraw", CommonRoutes.json(call -> {
            r.remove(r.user(call));
            return new JSONObject();
        }));
        stub.route("/account/user/link", CommonRoutes.json(r::link));
        stub.route("/account/user/verify", CommonRoutes.json(r::verify));
        stub.route("/account/user/merge", CommonRoutes.json(r::merge));
        stub.route("/account/user/password/check", CommonRoutes.json(call -> {
            if (!r.emailAccount(call).password.equals(call.opt("pw"))) {
                throw new BackendStub.ApiError(-114, "WRONG_PASSWORD");
            }
            return new JSONObject();
        }));
        stub.route("/account/user/password/change", CommonRoutes.json(call -> {
            r.emailAccount(call).password = call.param("pw");
            return new JSONObject();
        }));
        stub.route("/account/user/email/change", CommonRoutes.json(r::changeEmail));
        stub.route("/account/user/email/auth", CommonRoutes.json(call -> {
            r.authMails.add(r.emailAccount(call).services.get(EMAIL));
            return new JSONObject();
        }));
        stub.route("/account/user/profile/image", CommonRoutes.json(r::profileImage));
        stub.route("/account/user/cs/url", CommonRoutes.json(call -> new JSONObject().put("url", stub.url()
                + "/account/cs?nickname=" + enc(call.opt("nickname")) + "&server_name=" + enc(call.opt("server_name"))
                + "&userkey=" + enc(call.opt("userkey")))));
        stub.route("/account/user/realname/check", CommonRoutes.json(call -> r.realName(r.user(call))));
        stub.route("/account/user/realname/duplicate", CommonRoutes.json(call ->
                new JSONObject().put("duplicate", r.idNumberOwner(call.param("id_number")) != null ? 1 : 0)));
        stub.route("/account/user/realname/add", CommonRoutes.json(r::addRealName));
        stub.route("/account/friends", CommonRoutes.json(call -> r.friends(r.user(call))));
        stub.route("/account/friends/add", CommonRoutes.json(r::addFriend));
        stub.route("/account/friends/status", CommonRoutes.json(r::friendStatus));
        stub.route("/account/friends/search", CommonRoutes.json(r::search));
        stub.route("/account/friends/invited/count", CommonRoutes.json(call -> {
            Account me = r.user(call);
            int count = 0;
            for (Account other : r.accounts.values()) {
                count += other != me && other.friends.containsKey(me.userNo) ? 1 : 0;
            }
            return new JSONObject().put("invited_count", count);
        }));
        stub.route("/common/user/services", CommonRoutes.json(r::deviceServices));
    }

    // ---- sign-in

    /** The sign-in id a call stands for: device id, email, Kakao player id, or a checked SNS token. */
    private String identityId(BackendStub.Call call, String loginType) throws BackendStub.ApiError {
        switch (loginType) {
            case GUEST:
                return call.param("id");
            case EMAIL:
                return !call.opt("uid").isEmpty() ? call.opt("uid") : call.opt("email");
            case KAKAO:
                call.param("sns_access_token");
                return call.param("id");
            default:
                return SnsRoutes.verify(call);
        }
    }

    private JSONObject check(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        if (call.opt("login_type").isEmpty()) {
            // the stored session: known by its refresh token
            return new JSONObject().put("game_exists", 1).put("policy", byRefresh(call).policy);
        }
        String loginType = call.opt("login_type");
        Account account = accounts.get(identities.getOrDefault(loginType + ":" + identityId(call, loginType), ""));
        return new JSONObject().put("game_exists", account == null ? 0 : 1).put("policy", account == null ? 0 : account.policy);
    }

    private JSONObject login(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String loginType = call.param("login_type");
        boolean join = "2".equals(call.opt("service_type"));
        String id = identityId(call, loginType);
        Account account = accounts.get(identities.getOrDefault(loginType + ":" + id, ""));
        if (EMAIL.equals(loginType)) {
            if (join) {
                if (account != null) {
                    throw new BackendStub.ApiError(-113, "DUPLICATED_EMAIL");
                }
                account = create(loginType, call.param("uid"));
                account.password = call.param("sns_key");
                account.nickname = id.split("@")[0];
            } else if (account == null) {
                throw new BackendStub.ApiError(-100, "UNREGISTERED_USER");
            } else if (!account.password.equals(call.opt("sns_key"))) {
                throw new BackendStub.ApiError(-101, "WRONG_PASSWORD");
            }
        } else if (account == null) {
            account = create(loginType, id);
        }
        if (!call.opt("jdid").isEmpty()) {
            account.devices.add(call.opt("jdid"));
        }
        if (account.services.containsKey(GOOGLE)) {
            mStub.googleLinkedJdids.addAll(account.devices);
        }
        // the SDK signs in only after the policy step
        account.policy = 1;
        return issue(account);
    }

    private Account create(String loginType, String id) {
        String userkey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Account account = new Account(userkey, nextUserNo());
        account.services.put(loginType, id);
        accounts.put(userkey, account);
        identities.put(loginType + ":" + id, userkey);
        return account;
    }

    private synchronized int nextUserNo() {
        return ++mNextUserNo;
    }

    private JSONObject issue(Account account) throws JSONException {
        revoke(account.userkey);
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, account.userkey);
        refreshTokens.put(refresh, account.userkey);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("userkey", account.userkey);
    }

    private void revoke(String userkey) {
        accessTokens.values().removeAll(Collections.singleton(userkey));
        refreshTokens.values().removeAll(Collections.singleton(userkey));
    }

    private static String bearer(BackendStub.Call call) {
        String value = call.headers.getOrDefault("authorization", "");
        return value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    /** The signed-in account of an API call. */
    Account user(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = accounts.get(accessTokens.getOrDefault(bearer(call), ""));
        if (account == null) {
            throw new BackendStub.ApiError(-401, "INVALID_ACCESS_TOKEN");
        }
        return account;
    }

    private Account byRefresh(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = accounts.get(refreshTokens.getOrDefault(bearer(call), ""));
        if (account == null) {
            throw new BackendStub.ApiError(-402, "INVALID_REFRESH_TOKEN");
        }
        return account;
    }

    private JSONObject logout(BackendStub.Call call) throws BackendStub.ApiError {
        revoke(user(call).userkey);
        return new JSONObject();
    }

    private JSONObject resetGuest(BackendStub.Call call) throws BackendStub.ApiError {
        String userkey = identities.get(GUEST + ":" + call.param("jdid"));
        if (userkey == null) {
            throw new BackendStub.ApiError(-100, "NOT_EXIST_GUEST");
        }
        remove(accounts.get(userkey));
        return new JSONObject();
    }

    private void remove(Account account) {
        accounts.remove(account.userkey);
        identities.values().removeAll(Collections.singleton(account.userkey));
        revoke(account.userkey);
    }

    private JSONObject findPassword(BackendStub.Call call) throws BackendStub.ApiError {
        if (!identities.containsKey(EMAIL + ":" + call.param("email"))) {
            throw new BackendStub.ApiError(-100, "UNREGISTERED_USER");
        }
        authMails.add(call.param("email"));
        return new JSONObject();
    }

    // ---- the signed-in account

    private JSONObject profile(Account account) throws JSONException {
        JSONArray services = new JSONArray();
        for (Map.Entry<String, String> service : account.services.entrySet()) {
            services.put(new JSONObject().put("service_code", Integer.parseInt(service.getKey()))
                    .put("connected", 1).put("service_id", service.getValue()));
        }
        JSONArray devices = new JSONArray();
        for (String jdid : account.devices) {
            devices.put(new JSONObject().put("jdid", jdid));
        }
        String firstType = account.services.isEmpty() ? "0" : account.services.keySet().iterator().next();
        return new JSONObject().put("user", userJson(account)
                        .put("email", account.services.getOrDefault(EMAIL, ""))
                        .put("login_type", Integer.parseInt(firstType))
                        .put("profile_img", account.profileImage))
                .put("services", services).put("devices", devices).put("games", new JSONArray());
    }

    private static JSONObject userJson(Account account) throws JSONException {
        return new JSONObject().put("userkey", account.userkey).put("user_no", account.userNo).put("nickname", account.nickname);
    }

    private JSONObject link(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        Account account = user(call);
        String loginType = call.param("login_type");
        if (account.services.containsKey(loginType)) {
            throw new BackendStub.ApiError(-122, "ALREADY_LINKED_SERVICE");
        }
        String id = identityId(call, loginType);
        String other = identities.get(loginType + ":" + id);
        if (other != null && EMAIL.equals(loginType)) {
            throw new BackendStub.ApiError(-137, "DUPLICATED_EMAIL");
        }
        if (other != null) {
            account.duplicate = other;
            throw new BackendStub.ApiError(-121, "ACCOUNT_EXISTS_WITH_GAME_INFO");
        }
        if (EMAIL.equals(loginType)) {
            account.password = call.param("sns_key");
        }
        account.services.put(loginType, id);
        identities.put(loginType + ":" + id, account.userkey);
        if (GOOGLE.equals(loginType)) {
            mStub.googleLinkedJdids.addAll(account.devices);
        }
        return new JSONObject();
    }

    /** dup_type 2 and the other account when a link met a sign-in held by another account, else 0. */
    private JSONObject verify(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        Account other = accounts.get(user(call).duplicate == null ? "" : user(call).duplicate);
        if (other == null) {
            return new JSONObject().put("dup_type", 0);
        }
        return new JSONObject().put("dup_type", 2).put("user", userJson(other));
    }

    /** The other account's sign-ins and friends move to the signed-in account; the other is gone. */
    private JSONObject merge(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = user(call);
        Account other = accounts.get(call.param("userkey"));
        if (other == null || other == account) {
            throw new BackendStub.ApiError(-100, "NOT_EXIST_USER");
        }
        remove(other);
        for (Map.Entry<String, String> service : other.services.entrySet()) {
            if (!account.services.containsKey(service.getKey())) {
                account.services.put(service.getKey(), service.getValue());
                identities.put(service.getKey() + ":" + service.getValue(), account.userkey);
            }
        }
        account.friends.putAll(other.friends);
        account.devices.addAll(other.devices);
        account.duplicate = null;
        return new JSONObject();
    }

    private Account emailAccount(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = user(call);
        if (!account.services.containsKey(EMAIL)) {
            throw new BackendStub.ApiError(-111, "NOT_EXIST_LOGIN_TYPE");
        }
        return account;
    }

    private JSONObject changeEmail(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = emailAccount(call);
        String email = call.param("email");
        if (identities.containsKey(EMAIL + ":" + email)) {
            throw new BackendStub.ApiError(-113, "DUPLICATED_EMAIL");
        }
        identities.remove(EMAIL + ":" + account.services.get(EMAIL));
        account.services.put(EMAIL, email);
        identities.put(EMAIL + ":" + email, account.userkey);
        return new JSONObject();
    }

    /** Takes the multipart part "file"; the image's URL and size come back. */
    private JSONObject profileImage(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        Account account = user(call);
        String type = call.headers.getOrDefault("content-type", "");
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        if (!type.startsWith("multipart/form-data") || part < 0) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_file");
        }
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        if (start < 4 || end <= start) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_file");
        }
        account.profileImage = mStub.url() + "/account/img/" + account.userkey + "-" + (end - start);
        return new JSONObject().put("profile_img", account.profileImage).put("size", end - start);
    }

    // ---- Chinese real name

    private JSONObject realName(Account account) throws JSONException {
        if (account.idNumber.isEmpty()) {
            return new JSONObject().put("exists", 0);
        }
        return new JSONObject().put("exists", 1).put("real_name", account.realName.charAt(0) + "**")
                .put("adult", isAdult(account.idNumber) ? 1 : 0);
    }

    private Account idNumberOwner(String idNumber) {
        for (Account account : accounts.values()) {
            if (account.idNumber.equals(idNumber)) {
                return account;
            }
        }
        return null;
    }

    /** An 18-character ID with the birth date at 7-14; "adult" from 18 years on. */
    private JSONObject addRealName(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        Account account = user(call);
        String name = call.param("real_name");
        String idNumber = call.param("id_number");
        if (!idNumber.matches("\\d{17}[\\dX]")) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_id_number");
        }
        Account owner = idNumberOwner(idNumber);
        if (owner != null && owner != account) {
            throw new BackendStub.ApiError(-113, "DUPLICATED_ID_NUMBER");
        }
        account.realName = name;
        account.idNumber = idNumber;
        return new JSONObject().put("value", isAdult(idNumber) ? "adult" : "minor");
    }

    private static boolean isAdult(String idNumber) {
        Calendar birth = Calendar.getInstance();
        birth.set(Integer.parseInt(idNumber.substring(6, 10)), Integer.parseInt(idNumber.substring(10, 12)) - 1,
                Integer.parseInt(idNumber.substring(12, 14)));
        birth.add(Calendar.YEAR, 18);
        return !birth.after(Calendar.getInstance());
    }

    // ---- friends

    private Account byUserNo(int userNo) {
        for (Account account : accounts.values()) {
            if (account.userNo == userNo) {
                return account;
            }
        }
        return null;
    }

    private JSONObject friends(Account account) throws JSONException {
        JSONArray friends = new JSONArray();
        for (Map.Entry<Integer, Integer> friend : account.friends.entrySet()) {
            Account other = byUserNo(friend.getKey());
            if (other != null) {
                friends.put(userJson(other).put("status", friend.getValue()));
            }
        }
        return new JSONObject().put("friends", friends);
    }

    private JSONObject addFriend(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = user(call);
        Account other = byUserNo(Integer.parseInt(call.param("user_no")));
        if (other == null || other == account) {
            throw new BackendStub.ApiError(-100, "NOT_EXIST_USER");
        }
        if (account.friends.containsKey(other.userNo)) {
            throw new BackendStub.ApiError(-122, "ALREADY_FRIEND");
        }
        account.friends.put(other.userNo, 0);
        return new JSONObject();
    }

    private JSONObject friendStatus(BackendStub.Call call) throws BackendStub.ApiError {
        Account account = user(call);
        int userNo = Integer.parseInt(call.param("user_no"));
        if (!account.friends.containsKey(userNo)) {
            throw new BackendStub.ApiError(-100, "NOT_EXIST_FRIEND");
        }
        account.friends.put(userNo, Integer.parseInt(call.param("mode")));
        return new JSONObject();
    }

    private JSONObject search(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        Account account = user(call);
        String keywords = call.param("keywords").toLowerCase();
        JSONArray users = new JSONArray();
        for (Account other : accounts.values()) {
            if (other != account && other.nickname.toLowerCase().contains(keywords)) {
                users.put(userJson(other));
            }
        }
        return new JSONObject().put("users", users);
    }

    /** The accounts signed in on a device and their sign-in types; -100 for none. */
    private JSONObject deviceServices(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        call.param("gcode");
        String jdid = call.param("jdid");
        JSONArray users = new JSONArray();
        for (Account account : accounts.values()) {
            if (account.devices.contains(jdid)) {
                JSONArray types = new JSONArray();
                for (String type : account.services.keySet()) {
                    types.put(Integer.parseInt(type));
                }
                users.put(userJson(account).put("services", types));
            }
        }
        if (users.length() == 0) {
            throw new BackendStub.ApiError(-100, "NOT_EXIST_USER");
        }
        return new JSONObject().put("users", users);
    }

    private static String enc(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
