/*
 * Stand-in support shared by the sign-in stand-ins (Google Sign-In, Play Games, Facebook, GoPlay and
 * the Apple page of the backend stand-in): an account a person signs in with on this device. It is
 * its provider and the name the person typed; id and token are computed from them, so the backend
 * stand-in can tell from a token which account it stands for.
 */
package com.galvano.stub.signin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class LocalAccount {
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String VTC = "vtc";
    public static final String APPLE = "apple";

    private static final String JWT_HEADER = b64("{\"alg\":\"none\"}");

    public final String provider;
    public final String name;
    /** Digits only, as the providers' user ids are. */
    public final String id;
    /** "<provider>-token-<name>"; for Apple an unsigned JWT whose payload holds sub and email. */
    public final String token;

    private LocalAccount(String provider, String name) {
        this.provider = provider;
        this.name = name;
        long bits = UUID.nameUUIDFromBytes((provider + "/" + name).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        this.id = String.valueOf((bits & Long.MAX_VALUE) % 1000000000000000L + 1000000000000000L);
        this.token = APPLE.equals(provider)
                ? JWT_HEADER + "." + b64("{\"sub\":\"" + id + "\",\"email\":\"" + name + "\"}") + "." + b64(id)
                : provider + "-token-" + name;
    }

    public static LocalAccount of(String provider, String name) {
        return new LocalAccount(provider, name.trim());
    }

    /** The account a token stands for, or null if no stand-in issues such a token. */
    public static LocalAccount fromToken(String token) {
        if (token == null) {
            return null;
        }
        for (String provider : new String[]{GOOGLE, FACEBOOK, VTC}) {
            String prefix = provider + "-token-";
            if (token.startsWith(prefix) && token.length() > prefix.length()) {
                return of(provider, token.substring(prefix.length()));
            }
        }
        String[] parts = token.split("\\.");
        if (parts.length == 3 && parts[0].equals(JWT_HEADER)) {
            try {
                JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                LocalAccount account = of(APPLE, payload.getString("email"));
                return account.token.equals(token) ? account : null;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
