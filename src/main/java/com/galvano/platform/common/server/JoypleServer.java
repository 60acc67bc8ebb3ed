/*
 * Holds one process-wide set of base URLs. The branch URL is set directly, and setSevers copies
 * six server URLs out of a JSON object only when every one of them is present. Callers such as the
 * message module append request paths to these getters, so a URL read before setSevers succeeds is
 * just the path.
 */
package com.galvano.platform.common.server;

import org.json.JSONObject;

/**
 * The SDK's base URLs, from the server list that the branch URL returns. Every getter is "" until
 * the list is parsed.
 */
public class JoypleServer {
    static final String ACCOUNT_URL_KEY = "account_url";
    static final String CONTENTS_URL_KEY = "contents_url";
    static final String BILLING_URL_KEY = "billing_url";
    static final String SYSTEM_URL_KEY = "system_url";
    static final String MESSAGE_URL_KEY = "message_url";
    static final String LOG_URL_KEY = "log_url";

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialization
     * makes sure that happens once, even across threads.
     */
    private static final class JoypleServerHolder {
        private static final JoypleServer INSTANCE = new JoypleServer();
    }

    public static JoypleServer getInstance() {
        return JoypleServerHolder.INSTANCE;
    }

    private String mBranchUrl = "";
    private String mAccountServerUrl = "";
    private String mContentServerUrl = "";
    private String mBillServerUrl = "";
    private String mCommonServerUrl = "";
    private String mMessageServerUrl = "";
    private String mLogServerUrl = "";

    public void setBranchUrl(String branchUrl) {
        // Null is stored as "", so getBranchUrl never returns null.
        mBranchUrl = branchUrl == null ? "" : branchUrl;
    }

    /**
     * False, keeping the old URLs, when a server URL is missing.
     */
    public boolean setSevers(JSONObject servers) {
        if (servers == null) {
            return false;
        }
        String[] keys = {ACCOUNT_URL_KEY, CONTENTS_URL_KEY, BILLING_URL_KEY, SYSTEM_URL_KEY, MESSAGE_URL_KEY, LOG_URL_KEY};
        for (String key : keys) {
            // optString yields "" for a missing or empty key, so if any of the six is absent the
            // method returns before a single field is written; the update is all or nothing.
            if (servers.optString(key).isEmpty()) {
                return false;
            }
        }
        mAccountServerUrl = servers.optString(ACCOUNT_URL_KEY);
        mContentServerUrl = servers.optString(CONTENTS_URL_KEY);
        mBillServerUrl = servers.optString(BILLING_URL_KEY);
        mCommonServerUrl = servers.optString(SYSTEM_URL_KEY);
        mMessageServerUrl = servers.optString(MESSAGE_URL_KEY);
        mLogServerUrl = servers.optString(LOG_URL_KEY);
        return true;
    }

    public String getBranchUrl() {
        return mBranchUrl;
    }

    public String getAccountServerUrl() {
        return mAccountServerUrl;
    }

    public String getContentServerUrl() {
        return mContentServerUrl;
    }

    public String getBillServerUrl() {
        return mBillServerUrl;
    }

    public String getCommonServerUrl() {
        return mCommonServerUrl;
    }

    public String getMessageServerUrl() {
        return mMessageServerUrl;
    }

    public String getLogServerUrl() {
        return mLogServerUrl;
    }
}
