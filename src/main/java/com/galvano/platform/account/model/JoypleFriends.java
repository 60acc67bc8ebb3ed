package com.galvano.platform.account.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friends: {"friends": [{user fields..., "status"}]}.
 */
public class JoypleFriends {
    private final JSONObject mJson;

    public JoypleFriends(JSONObject json) {
        mJson = json;
    }

    public List<JoypleUser> getFriends() {
        List<JoypleUser> friends = new ArrayList<JoypleUser>();
        for (JSONObject item : JoypleUsers.objects(mJson.optJSONArray("friends"))) {
            friends.add(new JoypleUser(item));
        }
        return friends;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
