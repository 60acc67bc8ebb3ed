/*
 * A single shared tracker whose game, device and user fields are filled in by initialize, the
 * setters and trackerEventChangeUserInfo. Every event method goes through send, which copies those
 * fields into a JSONObject on the caller's thread and queues the HTTP work on one background
 * thread. That thread also reads the advertising id, which initialize queues. initialize must run
 * first: until then the server URL is empty and send drops each event.
 */
package com.galvano.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.galvano.tracker.ue4.JTLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's tracking library: keeps the game, user and device data it is given and sends each
 * event as one JSON POST to the log server chosen at initialize. The servers' addresses are the
 * game's settings: manifest meta-data com.galvano.tracker.LOG_SERVER_LIVE / _QA / _REVIEW.
 * Events made before initialize are not sent.
 */
public class JoypleTrackerLib {
    private static final String TAG = "[JoypleTrackerLib] ";
    private static final String LOG_SERVER_META_DATA = "com.galvano.tracker.LOG_SERVER_";

    /**
     * logServerUrl appends name() to the meta-data prefix, so QA reads the key
     * com.galvano.tracker.LOG_SERVER_QA. Renaming a constant changes which key is read.
     */
    public enum JOYPLE_TRACKER_LOG_SERVER {
        LIVE, QA, REVIEW
    }

    /** Outside trackers a game may list by name; none is written here, so each listed name is skipped. */
    public enum JOYPLE_TRACKER_SUPPORT {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the instance
     * is created lazily and only once across threads.
     */
    private static final class JoypleTrackerLibHolder {
        private static final JoypleTrackerLib INSTANCE = new JoypleTrackerLib();
    }

    public static JoypleTrackerLib getInstance() {
        return JoypleTrackerLibHolder.INSTANCE;
    }

    /** One thread sends the events in the order they were made. */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    /**
     * Used only in log messages, and null before initialize.
     */
    private JOYPLE_TRACKER_LOG_SERVER mLogServer;
    /**
     * Stays empty until initialize, and also if the meta-data has no entry for the chosen server;
     * send checks this to drop events.
     */
    private String mLogServerUrl = "";
    private int mGameID, mMarketID, mAuthTypeID, mGCode;
    private ArrayList<JOYPLE_TRACKER_SUPPORT> mProviders = new ArrayList<JOYPLE_TRACKER_SUPPORT>();
    private String mTrackerID = "", mGameBuildVersion = "", mUDID = "";
    /**
     * volatile because the sender thread writes it while getDeviceADID and send read it from other
     * threads.
     */
    private volatile String mADID = "";

    /**
     * These stay zero or empty until trackerEventChangeUserInfo runs; each event built after that
     * call carries the values.
     */
    private int mWorldID, mGameUserLevel;
    private String mGameServerID = "", mAuthUserKey = "", mGameUserKey = "", mGameSubUserKey = "";

    private JoypleTrackerLib() {
    }

    /**
     * Calling this again overwrites every field and queues another advertising id read; events
     * already queued keep the URL they captured.
     */
    public void initialize(Activity activity, int gameID, int marketID, int authTypeID, int gCode,
                           ArrayList<JOYPLE_TRACKER_SUPPORT> providers, JOYPLE_TRACKER_LOG_SERVER logServer, boolean showConsoleLog) {
        if (showConsoleLog) {
            JTLog.enableLog();
        } else {
            JTLog.disableLog();
        }
        mGameID = gameID;
        mMarketID = marketID;
        mAuthTypeID = authTypeID;
        mGCode = gCode;
        // The caller's list is kept as given, not copied, and appears here only in the log line.
        mProviders = providers;
        mLogServer = logServer;
        // Resolved once here; an empty result makes every later send return without queuing
        // anything.
        mLogServerUrl = logServerUrl(activity, logServer);
        mUDID = getDeviceUDID(activity);
        JTLog.d(TAG, "initialize : log server = %s (%s), providers = %s", logServer, mLogServerUrl, providers);

        // The advertising id must be read off the main thread; queued first, it is known before any event is sent.
        final Context context = activity.getApplicationContext();
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mADID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    // On failure mADID stays "", so events go out with an empty adid.
                    JTLog.e(e, TAG, "advertising id not available");
                }
            }
        });
    }

    public void setTrackerID(String trackerID) {
        mTrackerID = trackerID;
    }

    public void setGameBuildVersion(String gameBuildVersion) {
        mGameBuildVersion = gameBuildVersion;
    }

    public String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Settings.Secure.getString may return null; it is mapped to "" so the JSON field is always a
     * string.
     */
    public String getDeviceUDID(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /** "" until initialize has read it. */
    public String getDeviceADID() {
        return mADID;
    }

    /**
     * The fields are stored before the send call, so the change_user_info event already carries
     * the new user.
     */
    public void trackerEventChangeUserInfo(int worldID, String gameServerID, int gameUserLevel, String authUserKey, String gameUserKey, String gameSubUserKey) {
        mWorldID = worldID;
        mGameServerID = gameServerID;
        mGameUserLevel = gameUserLevel;
        mAuthUserKey = authUserKey;
        mGameUserKey = gameUserKey;
        mGameSubUserKey = gameSubUserKey;
        send("change_user_info", new HashMap<String, Object>());
    }

    /**
     * send copies the map into a new JSONObject right away, so changing values after this returns
     * does not alter the queued event.
     */
    public void trackerEvent(String eventName, HashMap<String, Object> values) {
        send(eventName, values);
    }

    public void trackerEventGamePlayStart() {
        send("game_play_start", new HashMap<String, Object>());
    }

    public void trackerEventGamePlayEnd() {
        send("game_play_end", new HashMap<String, Object>());
    }

    public void trackerEventLogout() {
        send("logout", new HashMap<String, Object>());
    }

    public void trackerEventFunnelInstallGame() {
        send("funnel_install_game", new HashMap<String, Object>());
    }

    public void trackerEventFunnelInitializeStart() {
        send("funnel_initialize_start", new HashMap<String, Object>());
    }

    public void trackerEventFunnelInitializeEnd() {
        send("funnel_initialize_end", new HashMap<String, Object>());
    }

    public void trackerEventFunnelDownloadStart() {
        send("funnel_download_start", new HashMap<String, Object>());
    }

    public void trackerEventFunnelDownloadEnd() {
        send("funnel_download_end", new HashMap<String, Object>());
    }

    public void trackerEventFunnelPolicyStart() {
        send("funnel_policy_start", new HashMap<String, Object>());
    }

    public void trackerEventFunnelPolicyShowUI() {
        send("funnel_policy_show_ui", new HashMap<String, Object>());
    }

    public void trackerEventFunnelPolicyEnd() {
        send("funnel_policy_end", new HashMap<String, Object>());
    }

    public void trackerEventFunnelAuthStart() {
        send("funnel_auth_start", new HashMap<String, Object>());
    }

    public void trackerEventFunnelAuthShowUI() {
        send("funnel_auth_show_ui", new HashMap<String, Object>());
    }

    public void trackerEventFunnelAuthEnd() {
        send("funnel_auth_end", new HashMap<String, Object>());
    }

    public void trackerEventFunnelInGame() {
        send("funnel_in_game", new HashMap<String, Object>());
    }

    public void trackerEventFunnelTutorialStart() {
        send("funnel_tutorial_start", new HashMap<String, Object>());
    }

    public void trackerEventFunnelTutorialEnd() {
        send("funnel_tutorial_end", new HashMap<String, Object>());
    }

    /**
     * For example, eventID 7 and "level_up" produce event_values
     * {"kpi_id":7,"kpi_name":"level_up"} under event_name funnel_kpi.
     */
    public void trackerEventFunnelKpi(int eventID, String eventName) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("kpi_id", eventID);
        values.put("kpi_name", eventName);
        send("funnel_kpi", values);
    }

    /**
     * A missing metaData bundle, a missing key and a package-lookup failure all yield "".
     */
    private static String logServerUrl(Context context, JOYPLE_TRACKER_LOG_SERVER logServer) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString(LOG_SERVER_META_DATA + logServer.name(), "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Builds the event with the data known now and queues it; the advertising id is added when it goes out. */
    private void send(final String eventName, HashMap<String, Object> values) {
        if (mLogServerUrl.isEmpty()) {
            // before initialize, or the game set no address for this server
            JTLog.e(TAG, "%s not sent: no address for log server %s", eventName, mLogServer);
            return;
        }
        // The URL is captured now, so a later initialize that switches servers does not redirect
        // events already queued.
        final String url = mLogServerUrl;
        final JSONObject event = new JSONObject();
        try {
            // Everything except adid is read here on the calling thread. event_time is therefore
            // when the event was made, not when it is posted.
            event.put("event_name", eventName)
                    .put("event_time", System.currentTimeMillis())
                    .put("event_values", new JSONObject(values))
                    .put("game_id", mGameID)
                    .put("market_id", mMarketID)
                    .put("auth_type_id", mAuthTypeID)
                    .put("gcode", mGCode)
                    .put("tracker_id", mTrackerID)
                    .put("build_version", mGameBuildVersion)
                    .put("world_id", mWorldID)
                    .put("game_server_id", mGameServerID)
                    .put("game_user_level", mGameUserLevel)
                    .put("auth_user_key", mAuthUserKey)
                    .put("game_user_key", mGameUserKey)
                    .put("game_sub_user_key", mGameSubUserKey)
                    .put("os_version", getDeviceOsVersion())
                    .put("device_model", getDeviceModel())
                    .put("udid", mUDID);
        } catch (JSONException e) {
            JTLog.e(e, TAG, "%s not sent", eventName);
            return;
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // adid is read when the task runs, after the earlier-queued advertising id
                    // task has finished on this same thread.
                    event.put("adid", mADID);
                    // Both connect and read give up after 10 seconds, and any failure then falls
                    // to the catch below.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    // Codes 400 and above carry their body on the error stream, which can be null;
                    // the null check below covers that.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        // read returns -1 at end of stream, and the > 0 test ends the loop then.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            answer.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    connection.disconnect();
                    JTLog.d(TAG, "sent %s to %s : HTTP %d %s", event, url, code, answer.toString("UTF-8"));
                } catch (Exception e) {
                    JTLog.e(e, TAG, "%s not sent", eventName);
                }
            }
        });
    }
}
