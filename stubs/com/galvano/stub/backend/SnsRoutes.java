/*
 * Part of the backend stand-in (see BackendStub): the Apple sign-in page the web view loads
 * (JoypleAccountAPI.APPLE_LOGIN_URI) and the check of the sign-in stand-ins' tokens (LocalAccount).
 * The page asks for the Apple account (field "email") and sends it to the callback, whose answer is
 * the page's script: the web view's bridge "JoypleWebView" is called with "<id token>:<sns key>".
 */
package com.galvano.stub.backend;

import com.galvano.stub.signin.LocalAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsRoutes {
    public static final String APPLE_PAGE = "/account/auth/apple";
    public static final String APPLE_CALLBACK = "/account/auth/apple/callback";

    static void register(final BackendStub stub) {
        stub.route(APPLE_PAGE, call -> {
            try {
                return new JSONObject().put("title", "Sign in with Apple (stand-in)")
                        .put("form", new JSONObject().put("action", stub.url() + APPLE_CALLBACK).put("fields", new JSONArray().put("email")));
            } catch (JSONException e) {
                throw new BackendStub.ApiError(-500, e.getMessage());
            }
        });
        stub.route(APPLE_CALLBACK, call -> {
            String email = call.param("email");
            if (email.contains(",") || email.contains(":")) {
                throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_email");
            }
            LocalAccount account = LocalAccount.of(LocalAccount.APPLE, email);
            try {
                return new JSONObject().put("script", new JSONObject().put("bridge", "JoypleWebView")
                        .put("method", "appleLoginResult").put("args", new JSONArray().put(account.token + ":" + snsKey(account))));
            } catch (JSONException e) {
                throw new BackendStub.ApiError(-500, e.getMessage());
            }
        });
    }

    /** The Apple sns_key issued with an account's id token. */
    static String snsKey(LocalAccount account) {
        return "key" + account.id;
    }

    /**
     * The provider's user id that an SNS sign-in call (login_type, id, sns_access_token[, sns_key])
     * stands for, checked against the stand-ins' tokens: an unknown token, a token of another
     * provider or of another id is refused with -129 (IdP authorization error).
     */
    public static String verify(BackendStub.Call call) throws BackendStub.ApiError {
        LocalAccount account = LocalAccount.fromToken(call.param("sns_access_token"));
        String provider = provider(call.opt("login_type"));
        if (account == null || (provider != null && !provider.equals(account.provider))) {
            throw new BackendStub.ApiError(-129, "INVALID_SNS_TOKEN");
        }
        String id = call.opt("id");
        if ((!id.isEmpty() && !id.equals(account.id))
                || (LocalAccount.APPLE.equals(account.provider) && !snsKey(account).equals(call.opt("sns_key")))) {
            throw new BackendStub.ApiError(-129, "INVALID_SNS_TOKEN");
        }
        return account.id;
    }

    /** The provider of the SDK's login_type code (AuthType), null for others. */
    private static String provider(String loginType) {
        switch (loginType) {
            case "2":
                return LocalAccount.FACEBOOK;
            case "4":
                return LocalAccount.GOOGLE;
            case "5":
                return LocalAccount.APPLE;
            case "6":
                return LocalAccount.VTC;
            default:
                return null;
        }
    }
}
