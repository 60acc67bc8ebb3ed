/*
 * Stand-in for the Facebook SDK's GraphRequest (facebook-core), which can't be had here. It
 * answers from the local account the token stands for: "me" (id, and email when the account name
 * is an e-mail address, filtered by the "fields" parameter) and "me/friends" (a local account has
 * none); a missing or unknown token or any other path gets an error. Callbacks run on the main
 * thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvano.stub.signin.LocalAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final String mPath;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Callback callback) {
        mToken = token;
        mPath = path;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(token, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        LocalAccount account = mToken == null ? null : LocalAccount.fromToken(mToken.getToken());
        if (account == null || !LocalAccount.FACEBOOK.equals(account.provider) || mToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("(#190) An active access token must be used."));
        }
        try {
            if ("me".equals(mPath) || "/me".equals(mPath)) {
                JSONObject me = new JSONObject().put("id", account.id);
                String fields = mParameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (field.equals("email") && account.name.contains("@")) {
                        me.put("email", account.name);
                    } else if (field.equals("name")) {
                        me.put("name", account.name);
                    }
                }
                return new GraphResponse(me, null);
            }
            if ("me/friends".equals(mPath) || "/me/friends".equals(mPath)) {
                return new GraphResponse(new JSONObject().put("data", new JSONArray())
                        .put("summary", new JSONObject().put("total_count", 0)), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("(#803) Unknown path components: " + mPath));
    }
}
