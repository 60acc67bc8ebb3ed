/*
 * Keeps log entries on the device as a map from each entry's "local_date" value to its JSON,
 * mirrored into one string set in private SharedPreferences. Each public method first loads the
 * map from storage if it is not loaded yet, then reads or changes the map. Each change rewrites
 * the whole stored set from the map. Results reach the callback before the method returns, and
 * failures are reported with code -500.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LogLocalDataSource implements LogDataSource {
    /**
     * Created by the first getInstance call; the context passed on any later call is ignored.
     */
    private static LogLocalDataSource INSTANCE = null;

    private static final String PREF_KEY = "LogLocalDataSource";
    private static final String LOG_INFO_KEY = "LOG_INFO_KEY";
    private static final String ID_KEY = "local_date";

    private SharedPreferences mSharedPreferences;
    /**
     * Null until first use; keyed by the "local_date" string, so two entries with the same value
     * keep only the later one.
     */
    private Map<String, JSONObject> mCachedMap;

    private LogLocalDataSource(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    public static LogLocalDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogLocalDataSource(context);
        }

        return INSTANCE;
    }


    @Override
    public void sendLogInfo(LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        if (mCachedMap == null) { setCachedMap(); }

        try {
            // getString throws when the JSON has no "local_date" entry, so the catch reports -500
            // and nothing is stored.
            String id = logInfo.getInfoJson().getString(ID_KEY);
            mCachedMap.put(id, logInfo.getInfoJson());
            saveCachedLogInfoInLocal();
            callback.onResult(JoypleResult.GetSuccessResult());
        } catch (Exception e) {
            callback.onResult(JoypleResult.GetFailResult(
                    -500,
                    e.getMessage()));
        }
    }

    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {
        if (mCachedMap == null) { setCachedMap(); }

        // The map's iteration order is not defined, so entries come back in no set order; an empty
        // store gives an empty list with success.
        List<LogInfo> logInfoList = new LinkedList<>();
        for (Map.Entry<String, JSONObject> cachedLogInfo : mCachedMap.entrySet()) {
            logInfoList.add(new LogInfo(cachedLogInfo.getValue()));
        }

        callback.onResult(JoypleResult.GetSuccessResult(logInfoList));
    }

    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        if (mCachedMap == null) { setCachedMap(); }

        try {
            if (mCachedMap.containsKey(id)) {
                mCachedMap.remove(id);
                saveCachedLogInfoInLocal();
                callback.onResult(JoypleResult.GetSuccessResult());
            } else {
                // An unknown id is reported as a failure rather than as a silent success.
                callback.onResult(JoypleResult.GetFailResult(
                        -500,
                        "NOT_FOUND_CACHED_LOGINFO"));
            }
        } catch (Exception e) {
            callback.onResult(JoypleResult.GetFailResult(
                    -500,
                    e.getMessage()));
        }
    }

    private void setCachedMap() {
        if (mCachedMap == null) { mCachedMap = new ConcurrentHashMap<>(); }

        // Stored strings that do not parse or lack "local_date" are skipped, so one bad entry does
        // not stop the rest from loading.
        Set<String> cachedSet = mSharedPreferences.getStringSet(LOG_INFO_KEY, new HashSet<String>());
        for (String cachedLogInfoJson : cachedSet) {
            try {
                JSONObject infoJson = new JSONObject(cachedLogInfoJson);
                String localDate = infoJson.getString(ID_KEY);
                mCachedMap.put(localDate, infoJson);
            }catch (Exception e) {
                //NO-OP
            }
        }
    }

    private void saveCachedLogInfoInLocal() {
        // A new set is built on each save rather than editing the one read from preferences; apply
        // writes it in the background.
        Set<String> cachedSet = new HashSet<>();
        for (Map.Entry<String, JSONObject> cachedLogInfo : mCachedMap.entrySet()) {
            cachedSet.add(cachedLogInfo.getValue().toString());
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(LOG_INFO_KEY, cachedSet);
        editor.apply();
    }
}
