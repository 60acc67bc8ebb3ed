/*
 * Wraps search-result JSON unparsed and hosts objects, the array helper JoypleProfile uses.
 */
package com.galvano.platform.account.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Users found by a search: {"users": [...]}.
 */
public class JoypleUsers {
    private final JSONObject mJson;

    public JoypleUsers(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    /** The objects of a JSON array; none for null. */
    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // The null check is in the loop condition, so a null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Non-object entries are dropped: [{..}, 5, {..}] gives two items.
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
