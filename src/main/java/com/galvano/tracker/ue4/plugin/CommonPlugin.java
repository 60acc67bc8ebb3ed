/*
 * Bridges engine calls to the JoypleTrackerLib singleton. Initialize switches JTLog output, maps
 * an integer code to a log server type, parses a JSON provider list into enum values, then
 * initializes the library with the Activity held in JoypleTrackerConfig. The other methods log the
 * call and forward to the same singleton, returning its device strings unchanged. Initialize and
 * GetDeviceUDID read that Activity at call time, so it must be assigned before them or null is
 * passed on.
 */
package com.galvano.tracker.ue4.plugin;

import com.galvano.tracker.JoypleTrackerLib;
import com.galvano.tracker.ue4.JTLog;
import com.galvano.tracker.ue4.JoypleTrackerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPlugin {
    private static final String TAG = "[JoypleTrackerAuthPlugin] ";

    public void Initialize(final int gameID, final int marketID, final int authTypeID
            , final int gCode, final String providers, final int JOYPLE_TRACKER_LOG_SERVER, final boolean show_console_log) {
        // The switch is set first so that the Initialize log line below already obeys
        // show_console_log.
        if(show_console_log){
            JTLog.enableLog();
        }else{
            JTLog.disableLog();
        }

        JTLog.d(TAG, "Initialize : gameID = %d, marketID = %d, authTypeID = %d, gCode = %d, providers = %s, JOYPLE_TRACKER_LOG_SERVER = %d, show_console_log = %s"
                , gameID, marketID, authTypeID, gCode, providers, JOYPLE_TRACKER_LOG_SERVER, show_console_log);

        // Any code other than 1 or 2, for example 0 or 7, keeps LIVE; 1 selects QA and 2 selects
        // REVIEW.
        JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER serverType = JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.LIVE;
        if(JOYPLE_TRACKER_LOG_SERVER == 1){
            serverType = JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.QA;
        }else if(JOYPLE_TRACKER_LOG_SERVER == 2){
            serverType = JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.REVIEW;
        }

        ArrayList<JoypleTrackerLib.JOYPLE_TRACKER_SUPPORT> providerList = new ArrayList<JoypleTrackerLib.JOYPLE_TRACKER_SUPPORT>();

        try{
            // The string must be a JSON object holding an array under "provider", each entry an
            // enum constant name, for example {"provider":["NAME_A","NAME_B"]}.
            JSONObject json = new JSONObject(providers);
            JSONArray jsonArr = json.getJSONArray("provider");
            JTLog.d(TAG, "Providers json : %s", jsonArr.toString());

            for (int i = 0; i < jsonArr.length(); i++) {
                // Names must match an enum constant exactly; an unknown name makes valueOf throw,
                // which is printed and skipped, so one bad entry does not drop the others.
                try{
                    providerList.add( JoypleTrackerLib.JOYPLE_TRACKER_SUPPORT.valueOf(jsonArr.getString(i)) );
                }catch(Exception e){
                    e.printStackTrace();
                }
            }


        }catch(JSONException e) {
            // Malformed providers JSON: continue with the providers parsed so far
        }

        // This runs even when the providers string could not be parsed, in which case the list is
        // empty.
        JoypleTrackerLib.getInstance().initialize(JoypleTrackerConfig.UEGameActivity, gameID, marketID
                , authTypeID, gCode, providerList, serverType, show_console_log);
    }

    public void  SetTrackerID(String trackerID) {
        JTLog.d(TAG, "SetTrackerID : trackerID = %s", trackerID);

        JoypleTrackerLib.getInstance().setTrackerID(trackerID);
    }

    public void  SetGameBulidVersion(String gameBulidVersion) {
        JTLog.d(TAG, "SetGameBulidVersion : gameBulidVersion = %s", gameBulidVersion);

        JoypleTrackerLib.getInstance().setGameBuildVersion(gameBulidVersion);
    }

    public String GetDeviceOsVersion() {
        JTLog.d(TAG, "GetDeviceOsVersion");

        return JoypleTrackerLib.getInstance().getDeviceOsVersion();
    }

    public String GetDeviceModel() {
        JTLog.d(TAG, "GetDeviceModel");

        return JoypleTrackerLib.getInstance().getDeviceModel();
    }

    public String GetDeviceUDID() {
        JTLog.d(TAG, "GetDeviceUDID");

        // Unlike the other getters, this lookup passes the shared Activity, which is null if it
        // was never assigned.
        return JoypleTrackerLib.getInstance().getDeviceUDID(JoypleTrackerConfig.UEGameActivity);
    }

    public String GetDeviceADID() {
        JTLog.d(TAG, "GetDeviceADID");

        return JoypleTrackerLib.getInstance().getDeviceADID();
    }
}
