/*
 * Singleton wrapper over JoypleAppRequest for profile and friend calls. Each request method hands
 * the server an Answer whose read override turns the returned JSON into the result type; Answer
 * then wraps that value, or the error, in a JoypleResult for the caller's callback. Calls whose
 * answer carries no data use Answer as it is, so their success content is null. getProfile and
 * getLocalUser read through Profile without a request.
 */
package com.galvano.platform.user;

import android.app.Activity;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONObject;

/**
 * The signed-in user's profile and friends (Joyple.User).
 */
public class JoypleUserImpl {

    /**
     * Created on the first GetInstance; class initialization keeps it to one instance.
     */
    private static final class JoypleUserImplHolder {
        static final JoypleUserImpl INSTANCE = new JoypleUserImpl();
    }

    public static JoypleUserImpl GetInstance() {
        return JoypleUserImplHolder.INSTANCE;
    }

    /** Loads the profile and keeps it in JoypleData. */
    public void requestProfile(Activity activity, final IJoypleResultCallback<JoypleProfile> callback) {
        new JoypleAppRequest(JoypleAccountAPI.PROFILE_URI).get(new Answer<JoypleProfile>(callback) {
            @Override
            JoypleProfile read(JSONObject data) {
                JoypleProfile profile = new JoypleProfile(data);
                // Stored before the callback runs, so code that reads JoypleData inside the
                // callback sees the new profile.
                JoypleData.getInstance().setProfile(profile);
                return profile;
            }
        });
    }

    public JoypleProfile getProfile() {
        return Profile.getProfile();
    }

    public JoypleUser getLocalUser() {
        return Profile.getLocalUser();
    }

    public void requestFriends(Activity activity, IJoypleResultCallback<JoypleFriends> callback) {
        new JoypleAppRequest(JoypleAccountAPI.FRIENDS_URI).get(new Answer<JoypleFriends>(callback) {
            @Override
            JoypleFriends read(JSONObject data) {
                return new JoypleFriends(data);
            }
        });
    }

    public void requestAddFriends(Activity activity, int userNo, IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.FRIENDS_ADD_URI);
        // user_no names the user to add; with the plain Answer the caller learns only success or
        // failure.
        request.addParameter("user_no", userNo);
        request.post(new Answer<Void>(callback));
    }

    public void requestUpdateFriendsStatus(Activity activity, int userNo, int mode, IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.FRIENDS_STATUS_URI);
        request.addParameter("user_no", userNo);
        // mode is sent as given, with no check on its value.
        request.addParameter("mode", mode);
        request.post(new Answer<Void>(callback));
    }

    public void requestSearchedUsers(Activity activity, String keywords, IJoypleResultCallback<JoypleUsers> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.USERS_SEARCH_URI);
        request.addParameter("keywords", keywords);
        request.get(new Answer<JoypleUsers>(callback) {
            @Override
            JoypleUsers read(JSONObject data) {
                return new JoypleUsers(data);
            }
        });
    }

    public void requestInvitedUserCount(Activity activity, IJoypleResultCallback<JSONObject> callback) {
        new JoypleAppRequest(JoypleAccountAPI.INVITED_COUNT_URI).get(new Answer<JSONObject>(callback) {
            @Override
            JSONObject read(JSONObject data) {
                // The JSON is handed back unchanged, leaving the caller to read the count from it.
                return data;
            }
        });
    }

    /** Passes the answer, read as T, or the error to the callback. */
    private static class Answer<T> extends JoypleAppResponse {
        private final IJoypleResultCallback<T> mCallback;

        Answer(IJoypleResultCallback<T> callback) {
            mCallback = callback;
        }

        /** Null content unless overridden. */
        T read(JSONObject data) {
            // Void calls rely on this: their success result carries null.
            return null;
        }

        @Override
        public void onComplete(JSONObject data, Response response) {
            // read runs here, so if a subclass's read throws, the exception escapes before the
            // callback is called.
            mCallback.onResult(JoypleResult.GetSuccessResult(read(data)));
        }

        @Override
        public void onError(Response response) {
            JoypleAPIError error = response.getAPIError();
            // An API error from the server body takes precedence; otherwise the code and the
            // message both come from the response's exception.
            int errorCode = error != null ? error.getErrorCode() : response.getException().getErrorCode();
            String errorType = error != null ? error.getErrorType() : response.getException().getExceptionType().getErrorMessage();
            mCallback.onResult(JoypleResult.<T>GetFailResult(errorCode, errorType));
        }
    }
}
