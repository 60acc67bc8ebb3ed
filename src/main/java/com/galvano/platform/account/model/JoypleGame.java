/*
 * Holds one game entry's JSON unparsed; only toString exposes it.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A game the user plays.
 */
public class JoypleGame {
    private final JSONObject mJson;

    public JoypleGame(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
