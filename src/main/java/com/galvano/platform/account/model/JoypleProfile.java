/*
 * Wraps the profile JSON and builds typed views of it on each call. Every getter constructs fresh
 * JoypleUser, JoypleService, JoypleDevice or JoypleGame objects over the matching sections, so
 * nothing is cached and they share the underlying JSON. Array sections go through
 * JoypleUsers.objects, which tolerates a missing array.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's profile: {"user": {...}, "services": [...], "devices": [...], "games": [...]}.
 */
public class JoypleProfile {
    private final JSONObject mJson;

    public JoypleProfile(JSONObject json) {
        mJson = json;
    }

    /**
     * A missing "user" key still yields a JoypleUser, because JoypleUser substitutes an empty
     * object for null.
     */
    public JoypleUser getUserInfo() {
        return new JoypleUser(mJson.optJSONObject("user"));
    }

    public List<JoypleService> getServices() {
        List<JoypleService> services = new ArrayList<JoypleService>();
        for (JSONObject item : items("services")) {
            services.add(new JoypleService(item));
        }
        return services;
    }

    public List<JoypleDevice> getDevices() {
        List<JoypleDevice> devices = new ArrayList<JoypleDevice>();
        for (JSONObject item : items("devices")) {
            devices.add(new JoypleDevice(item));
        }
        return devices;
    }

    public List<JoypleGame> getGames() {
        List<JoypleGame> games = new ArrayList<JoypleGame>();
        for (JSONObject item : items("games")) {
            games.add(new JoypleGame(item));
        }
        return games;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    /**
     * A missing key gives an empty list, and [1, {...}] gives one element.
     */
    private List<JSONObject> items(String key) {
        return JoypleUsers.objects(mJson.optJSONArray(key));
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
