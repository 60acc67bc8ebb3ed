package com.galvano.platform.common.notice;

import org.json.JSONObject;

/**
 * The notice list as the common server sends it.
 */
public class JoypleNoticeInfos {
    private final JSONObject mRawData;

    public JoypleNoticeInfos(JSONObject result) {
        mRawData = result;
    }

    public JSONObject getRawDataWithJson() {
        return mRawData;
    }
}
