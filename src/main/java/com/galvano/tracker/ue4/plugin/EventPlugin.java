/*
 * Forwards engine event calls to the JoypleTrackerLib singleton, each after a debug line through
 * JTLog. Only TrackerEvent reshapes its input, turning a JSON object string into a key-to-value
 * map before sending; the other methods pass their arguments straight through or take none.
 */
package com.galvano.tracker.ue4.plugin;

import com.galvano.tracker.JoypleTrackerLib;
import com.galvano.tracker.ue4.JTLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPlugin {
    private static final String TAG = "[JoypleTrackerEventPlugin] ";

    /**
     * Arguments are forwarded in the same order; nothing is checked or stored here.
     */
    public void TrackerEventChangeUserInfo(int worldID, String gameServerID, int gameUserLevel
            , String authUserKey, String gameUserKey, String gameSubUserKey) {
        JTLog.d(TAG, "TrackerEventChangeUserInfo : worldID = %d, gameServerID = %s, gameUserLevel = %d, authUserKey = %s, gameUserKey = %s, gameSubUserKey = %s"
                , worldID, gameServerID, gameUserLevel, authUserKey, gameUserKey, gameSubUserKey);

        JoypleTrackerLib.getInstance().trackerEventChangeUserInfo(worldID, gameServerID, gameUserLevel, authUserKey, gameUserKey, gameSubUserKey);
    }

    public void TrackerEvent(String eventName, String valuesJson) {
        JTLog.d(TAG, "TrackerEvent : eventName = %s, values = %s", eventName, valuesJson);

        // The map exists before parsing, so the event is still sent if the JSON fails to parse,
        // then with an empty map.
        HashMap<String, Object> values = new HashMap<String, Object>();

        try{
            JSONObject jo_values = new JSONObject(valuesJson);
            // Only top-level keys are copied and values keep their org.json types:
            // {"a":1,"b":{"c":2}} gives a mapped to 1 and b mapped to the nested JSONObject, not a
            // separate c.
            Iterator i_values = jo_values.keys();
            String key = null;

            while(i_values.hasNext()){
                key = (String) i_values.next();
                JTLog.d(TAG, "key : %s, value : %s", key, jo_values.get(key));
                values.put(key, jo_values.get(key));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        JoypleTrackerLib.getInstance().trackerEvent(eventName, values);
    }

    public void TrackerEventGamePlayStart() {
        JTLog.d(TAG, "TrackerEventGamePlayStart");

        JoypleTrackerLib.getInstance().trackerEventGamePlayStart();
    }

    public void TrackerEventGamePlayEnd() {
        JTLog.d(TAG, "TrackerEventGamePlayEnd");

        JoypleTrackerLib.getInstance().trackerEventGamePlayEnd();
    }

    public void TrackerEventLogout() {
        JTLog.d(TAG, "TrackerEventLogout");

        JoypleTrackerLib.getInstance().trackerEventLogout();
    }
}
