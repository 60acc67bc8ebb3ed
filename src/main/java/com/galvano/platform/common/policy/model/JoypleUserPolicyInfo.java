/*
 * Read-only record of a user's stored agreement for one policy type. It is parsed from JSON in
 * which both required and agreed are "Y"/"N" strings, and it keeps the raw text so it can be
 * handed out again as a fresh JSON object.
 */
package com.galvano.platform.common.policy.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleUserPolicyInfo
{
    private String mRawData;
    private PolicyType mType;
    private boolean mRequired;
    private boolean mAgreePolicy;

    public JoypleUserPolicyInfo(JSONObject data)
    {
        mRawData = data.toString();
        mType = PolicyType.valueOf(data.optString("type"));
        mRequired = data.optString("required").toUpperCase().equals("Y");
        // A missing key or any value other than "Y" in any case counts as not agreed.
        mAgreePolicy = data.optString("agreed").toUpperCase().equals("Y");
    }

    public PolicyType getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public boolean isAgreePolicy() {
        return mAgreePolicy;
    }

    public String getRawData() {
        return mRawData;
    }

    /**
     * Each call parses the stored text into a new object, so a caller can change the result
     * without touching this instance. If parsing fails, an empty object is returned.
     */
    public JSONObject getJsonData()
    {
        JSONObject data;

        try
        {
            data = new JSONObject(mRawData);
        }
        catch(JSONException e)
        {
            data = new JSONObject();
        }

        return data;
    }

    @Override
    public String toString()
    {
        return "JoypleUserPolicyInfo\n"+
                "{\n" +
                "mType="+mType+"\n"+
                "mRequired="+mRequired+"\n"+
                "mAgreePolicy="+mAgreePolicy+"\n"+
                "mRaw="+mRawData+"}"+"\n";
    }
}
