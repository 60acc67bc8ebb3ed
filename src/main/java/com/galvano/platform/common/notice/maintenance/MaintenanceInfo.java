/*
 * Holds one maintenance notice: its type, the user keys exempt from it, start and end timestamps,
 * index, title, link, text, target game servers and platform code. Instances come either from the
 * public constructor, which takes every value directly, or from the protected JSON constructor.
 * The JSON constructor reads the nested "joyple_check" and "info" objects of a server reply and
 * keeps the whole reply for getRawData. Callers mostly read the getters and ask isBypassUser
 * whether a given user key is exempt.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.log.JoypleLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 점검 정보
 */
public class MaintenanceInfo {

    private MaintenanceType mMaintenanceType;

    /**
     * Comma-separated keys from the reply; the list is empty when the field is blank, a single
     * space or the text null.
     */
    private List<String> mBypassUsers;

    /**
     * Start and end are kept as seconds; the dialog code multiplies them by 1000 before
     * formatting.
     */
    private long mStartDate;

    private long mEndDate;

    private int mIndex;

    private String mTitle;

    private String mUrl;

    private String mContent;

    private List<String> mGameServers;

    private int mPlatformCode;

    /**
     * Set only by the JSON constructor, so it stays null for objects built from separate values.
     */
    private JSONObject mRawData;

    public MaintenanceInfo(MaintenanceType maintenanceType,
                           List<String> byPassUsers,
                           long startDate,
                           long endDate,
                           int index,
                           String title,
                           String url,
                           String content,
                           List<String> gameServers,
                           int platformCode) {
        mMaintenanceType = maintenanceType;
        mBypassUsers = byPassUsers;
        mStartDate = startDate;
        mEndDate = endDate;
        mIndex = index;
        mTitle = title;
        mUrl = url;
        mContent = content;
        mGameServers = gameServers;
        mPlatformCode = platformCode;
    }

    protected MaintenanceInfo(JSONObject rawData) {
        mRawData = rawData;


        // Any missing key or wrong type stops parsing at that point. The cause is logged, or the
        // exception itself if it has no cause, and fields not yet read keep null or zero.
        try {
            JSONObject joypleCheck = mRawData.getJSONObject("joyple_check");
            mMaintenanceType = MaintenanceType.GetMaintenanceTypeByServerValue(joypleCheck.getInt("flag"));

            String bypassUserKeys = joypleCheck.getString("bypass_userkey");

            if (bypassUserKeys.equals("") || bypassUserKeys.equals(" ") || bypassUserKeys.equals("null")) {
                mBypassUsers = new LinkedList<String>();
            } else {
                // A non-blank value such as a,b gives a fixed-size list backed by the split array,
                // so it cannot be added to, unlike the empty LinkedList above.
                mBypassUsers = Arrays.asList(bypassUserKeys.split(","));
            }

            JSONObject info = mRawData.getJSONObject("info");
            mIndex = info.getInt("idx");
            mTitle = info.getString("title");
            mContent = info.getString("content");
            mUrl = info.getString("url");

            mPlatformCode = info.getInt("platform");

            // Parsed with the same blank, single-space and null rules as the bypass keys.
            String gameServerNames = info.getString("gserver");

            if (gameServerNames.equals("") || gameServerNames.equals(" ") || gameServerNames.equals("null")) {
                mGameServers = new LinkedList<String>();
            } else {
                mGameServers = Arrays.asList(gameServerNames.split(","));
            }

            mStartDate = info.getLong("start_date");
            mEndDate = info.getLong("end_date");
        } catch (Exception e) {
            JoypleLogger.e(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    /**
     * 점검 타입 가져오기
     */
    public MaintenanceType getMaintenanceType() {
        return mMaintenanceType;
    }

    /**
     * 점검 예외 사용자 가져오기
     */
    public List<String> getBypassUsers() {
        return mBypassUsers;
    }

    /**
     * 점검 예외 사용유저인지 확인
     */
    public boolean isBypassUser(String userKey) {
        // Entries are trimmed before matching, so a space after a comma in the split list does not
        // affect the check. A key matches only a whole entry.
        for (String bypassUser : mBypassUsers) {
            // userKey itself is not trimmed, and a null key never matches.
            if (bypassUser.trim().equals(userKey)) return true;
        }
        return false;
    }

    /**
     * 점검 시작 시간
     */
    public long getStartDate() {
        return mStartDate;
    }

    /**
     * 점검 종료 시간
     */
    public long getEndDate() {
        return mEndDate;
    }

    /**
     * 점검 인덱스
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * 점검 타이틀
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * 점검 정보 Url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 점검 정보 내용
     */
    public String getContent() {
        return mContent;
    }

    /**
     * 점검 대상 게임서버
     */
    public List<String> getGameServers() {
        return mGameServers;
    }

    /**
     * 점검 대상 플랫폼
     */
    public int getPlatformCode() {
        return mPlatformCode;
    }

    public JSONObject getRawData() {
        return mRawData;
    }

}
