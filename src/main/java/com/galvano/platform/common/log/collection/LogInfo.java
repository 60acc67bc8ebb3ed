/*
 * Holds one log record as a JSON object plus its LogType, built either by the nested Builder for
 * new logs or from stored JSON for cached ones. The Builder fills required fields, then app,
 * device, game and stage fields. One of setInfo, setError or setCrash then chooses the type and
 * writes a data object. enableSendLog compares that type's value with a level, and getHederValue
 * derives a small header JSON from the type and the game code. The enums map types, stages and sub
 * types to the strings written into the JSON.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfo {
    /**
     * Written both into every record and into the header.
     */
    private static String DEVICE_OS_TYPE_VALUE = "Android";

    private LogType mLogType;
    private JSONObject mInfoJson;
    /**
     * Only setCrash turns this on; records restored from JSON keep false.
     */
    private boolean mbIsSaveLocalData = false;


    private LogInfo(Builder builder) {
        this.mInfoJson = builder.mInfoJson;
        this.mLogType = builder.mLogType;
        this.mbIsSaveLocalData = builder.mbIsSaveLocalData;
    }

    /**
     * Rebuilds a cached record. A missing or empty log_type counts as CRASH, and an unknown one
     * does too through getLogType.
     */
    public LogInfo(JSONObject logInfo) {
        this.mInfoJson = logInfo;

        String logType = logInfo.optString("log_type");
        if (logType.isEmpty()) {
            this.mLogType = LogType.CRASH;
        } else {
            this.mLogType = LogType.getLogType(logType);
        }
    }

    /**
     * A record with no type always passes; otherwise it passes when its value is at most logLevel,
     * e.g. ERROR (2) passes at 2 or 3 but not at 1.
     */
    public boolean enableSendLog(int logLevel) {
        return !(this.mLogType != null && this.mLogType.getValue() > logLevel);
    }

    public boolean IsSaveLocalData() {
        return this.mbIsSaveLocalData;
    }

    public JSONObject getInfoJson() {
        return this.mInfoJson;
    }

    public String getHederValue() {
        JSONObject headerJsonObject = new JSONObject();
        try {
            // putOpt with a null value adds nothing, so a record without a type gets no log_type
            // key.
            headerJsonObject.putOpt("log_type", this.mLogType == null ? null : this.mLogType.getTypeName());
            headerJsonObject.put("device_os_type", DEVICE_OS_TYPE_VALUE);
            // If joyple_game_code is missing or not an int, getInt throws and the header keeps
            // only the two keys put before it.
            headerJsonObject.put("joyple_game_code", mInfoJson.getInt("joyple_game_code"));
        } catch (JSONException e) {
        }

        return headerJsonObject.toString();
    }

    /**
     * The values order the types for enableSendLog; a type with a lower value is sent at lower
     * levels.
     */
    enum LogType {
        CRASH(1, "crash"),
        ERROR(2, "error"),
        INFO_BILLING(3, "info"),
        /**
         * Both info types share the name "info", so getLogType returns INFO_BILLING for it and
         * never INFO_ACCOUNT.
         */
        INFO_ACCOUNT(4, "info");

        private String mTypeStr;
        private int mValue;

        LogType(int value, String logType) {
            this.mValue = value;
            this.mTypeStr = logType;
        }

        public String getTypeName() {
            return this.mTypeStr;
        }

        public int getValue() {
            return this.mValue;
        }

        public static LogType getLogType(String logType) {
            if (logType.equals(CRASH.getTypeName())) {
                return CRASH;
            } else if (logType.equals(ERROR.getTypeName())) {
                return ERROR;
            } else if (logType.equals(INFO_BILLING.getTypeName())) {
                return INFO_BILLING;
            } else if (logType.equals(INFO_ACCOUNT.getTypeName())) {
                return INFO_ACCOUNT;
            }

            // Any unmatched name falls back to CRASH, the type sent at the lowest level.
            return LogType.CRASH;
        }
    }

    enum StageType {
        QA("qa", "joyple-qa"),
        REVIEW("review", "gbranchrev"),
        LIVE("live", "gbranch.joycityglobal"),
        NONE("", "");

        private String mTypeStr;
        private String mBranchKeyword;

        StageType(String stageType, String branchKeyword) {
            this.mTypeStr = stageType;
            this.mBranchKeyword = branchKeyword;
        }

        public String getTypeName() {
            return this.mTypeStr;
        }

        /**
         * Checks the stages in declaration order and returns the first whose keyword is in the
         * URL, e.g. a URL containing "gbranchrev" gives REVIEW. NONE's empty keyword matches any
         * string, so a non-empty URL with no other match also ends at NONE.
         */
        public static StageType getStageTypeByBranchUrl(String branchUrl) {
            if (ObjectUtils.isEmpty(branchUrl)) return NONE;

            for (StageType stageType : StageType.values()) {
                if (branchUrl.contains(stageType.mBranchKeyword)) return stageType;
            }
            return NONE;
        }
    }

    public enum LogSubType {
        JOYPLE("joyple"),
        SYSTEM("system");

        private String mTypeStr;

        LogSubType(String logSubType) {
            this.mTypeStr = logSubType;
        }

        public String getTypeName() {
            return mTypeStr;
        }
    }

    /**
     * Holds the JSON being filled, plus the type and save flag that build hands to LogInfo. The
     * setters return this so calls chain.
     */
    static class Builder {
        private JSONObject mInfoJson;
        private LogType mLogType;
        private boolean mbIsSaveLocalData;

        /**
         * Every record starts with sdk, device_os_type and local_date. local_date is the build
         * time in microseconds as a string, e.g. 5 ms gives "5000", and the manager later uses it
         * as the record's id when deleting.
         */
        Builder() {
            mInfoJson = new JSONObject();
            // Require Data
            put("sdk", "joyple");
            put("device_os_type", DEVICE_OS_TYPE_VALUE);
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        Builder(Builder baseBuilder) {
            try {
                // The round trip through JSON text gives an independent copy, so setters on this
                // builder never change the base. If that fails the copy starts empty; the type and
                // save flag are never copied.
                mInfoJson = new JSONObject(baseBuilder.mInfoJson.toString());
            } catch (Exception e) {
                mInfoJson = new JSONObject();
            }

            // Require Data
            put("sdk", "joyple");
            // The required fields are written again after the copy, so local_date is this
            // builder's time and not the base's.
            put("device_os_type", DEVICE_OS_TYPE_VALUE);
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        LogInfo build() {
            return new LogInfo(this);
        }

        Builder setStageType(StageType stageType) {
            put("stage", stageType.getTypeName());
            return this;
        }

        Builder setLogSubType(LogSubType logSubType) {
            put("log_sub_type", logSubType.getTypeName());
            return this;
        }

        Builder setLogCode(int logCode) {
            put("log_code", logCode);
            return this;
        }

        //
        // Device Informations
        //
        Builder setDeviceModelName(String deviceModelName) {
            put("device_model", deviceModelName);
            return this;
        }

        Builder setDeviceOsVersion(String deviceOsVersion) {
            put("device_os_version", deviceOsVersion);
            return this;
        }

        Builder setDeviceCodeName(String deviceCodeName) {
            put("device_codename", deviceCodeName);
            return this;
        }

        Builder setDeviceManufacturer(String manufacturer) {
            put("device_manufacturer", manufacturer);
            return this;
        }

        Builder setDeviceBrand(String brand) {
            put("device_brand", brand);
            return this;
        }

        Builder setDeviceApHardware(String apHardware) {
            put("device_ap_hardware", apHardware);
            return this;
        }

        Builder setDeviceApBoard(String apBoard) {
            put("device_ap_board", apBoard);
            return this;
        }

        Builder setDeviceFingerPrint(String fingerPrint) {
            put("device_fingerprint", fingerPrint);
            return this;
        }

        /**
         * Stored as the string "1" or "0", not as a JSON boolean.
         */
        Builder setDeviceRooting(boolean isDeviceRooting) {
            put("device_rooting", isDeviceRooting ? "1" : "0");
            return this;
        }


        Builder setDeviceADID(String adid) {
            put("device_adid", adid);
            return this;
        }

        Builder setDeviceUDID(String udid) {
            put("device_udid", udid);
            return this;
        }

        Builder setDeviceMCC(String mcc) {
            put("device_mcc", mcc);
            return this;
        }

        Builder setDeviceMNC(String mnc) {
            put("device_mnc", mnc);
            return this;
        }

        Builder setDeviceCarrier(String carrier) {
            put("device_carrier", carrier);
            return this;
        }


        //
        // App Informations
        //
        Builder setAppPackageName(String appPackageName) {
            put("app_package_name", appPackageName);
            return this;
        }

        Builder setAppVersionName(String appVersionName) {
            put("app_version", appVersionName);
            return this;
        }

        /**
         * Stored under app_build_version, taken from the package version code.
         */
        Builder setAppVersionCode(int appBuildVersion) {
            put("app_build_version", appBuildVersion);
            return this;
        }


        //
        // Joyple Game Informations
        //
        Builder setJoypleGameCode(int gameCode) {
            put("joyple_game_code", gameCode);
            return this;
        }

        Builder setJoypleSdkVersion(String sdkVersion) {
            put("joyple_sdk_version", sdkVersion);
            return this;
        }

        /**
         * A null user leaves joyple_userkey out of the record.
         */
        Builder setJoypleUserKey(JoypleUser user) {
            if (user != null) {
                put("joyple_userkey", user.getUserKey());
            }
            return this;
        }

        /**
         * Any exception from reading the market code, including a null market, leaves market_type
         * out.
         */
        Builder setMarketType(Market market) {
            try {
                int marketCode = market.getMarketCode(false);
                put("market_type", marketCode);
            } catch (Exception e) {
            }
            return this;
        }


        //
        // Log Informations
        //
        Builder setInfo(String info) {
            // Every info record is typed INFO_BILLING, so at level 2 it is filtered and at level 3
            // or above it is sent.
            mLogType = LogType.INFO_BILLING; // Default
            put("log_type", LogType.INFO_BILLING.getTypeName());
            put("data", info);
            return this;
        }

        /**
         * data becomes an object with error_code and error_message, plus error_extra mapping each
         * extra key to its value when extras are given. An extra with a repeated key replaces the
         * earlier one.
         */
        Builder setError(int errorCode, String errorMessage, ExtraLogInfo... extras) {
            mLogType = LogType.ERROR;
            put("log_type", LogType.ERROR.getTypeName());

            JSONObject dataObject = new JSONObject();
            putWithJSONObject(dataObject, "error_code", errorCode);
            putWithJSONObject(dataObject, "error_message", errorMessage);

            if (extras.length > 0) {
                JSONObject extraObject = new JSONObject();
                for (ExtraLogInfo e : extras) {
                    putWithJSONObject(extraObject, e.getKey(), e.getValue());
                }

                putWithJSONObject(dataObject, "error_extra", extraObject);
            }

            put("data", dataObject);

            return this;
        }

        Builder setCrash(Throwable throwable) {
            // Crash logs are marked to be saved locally
            mbIsSaveLocalData = true;

            mLogType = LogType.CRASH;
            put("log_type", LogType.CRASH.getTypeName());

            JSONObject dataObject = new JSONObject();
            putWithJSONObject(dataObject, "reason", throwable.toString());

            // call_stack lists the throwable's frames one per line. Then, for each cause, it adds
            // a "Caused by:" line followed by that cause's frames, until getCause returns null.
            StackTraceElement[] elements = throwable.getStackTrace();
            StringBuilder stackTrace = new StringBuilder();
            for (StackTraceElement element : elements) {
                stackTrace.append(element.toString()).append("\n");
            }

            Throwable cause = throwable.getCause();
            while (cause != null) {
                stackTrace.append("Caused by: ").append(cause.toString()).append("\n");
                elements = cause.getStackTrace();
                for (StackTraceElement element : elements) {
                    stackTrace.append(element.toString()).append("\n");
                }
                cause = cause.getCause();
            }

            putWithJSONObject(dataObject, "call_stack", stackTrace.toString());

            put("data", dataObject);

            return this;
        }

        /**
         * Swallows JSON errors, so a bad value simply leaves the key unset. On Android a null
         * value removes the key, e.g. a null ADID gives no device_adid.
         */
        private void put(String key, Object value) {
            try {
                this.mInfoJson.put(key, value);
            } catch (Exception e) {
            }
        }

        private void putWithJSONObject(JSONObject obj, String key, Object value) {
            if (obj == null) {
                obj = new JSONObject();
            }

            try {
                obj.put(key, value);
            } catch (Exception e) {
            }
        }

        @Override
        public String toString() {
            // Prints the JSON built so far, for logging.
            if (mInfoJson != null) {
                return mInfoJson.toString();
            } else {
                return super.toString();
            }
        }
    }
}
