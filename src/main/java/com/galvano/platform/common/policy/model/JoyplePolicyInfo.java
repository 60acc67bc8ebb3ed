/*
 * One policy entry, built either from a server JSON object or locally from a type and an agreement
 * flag. It keeps the raw JSON text and returns empty strings in place of null or empty fields.
 * Entries sort by their ordering number. It writes back out as JSON in two shapes: the full
 * record, or a short type and agreed pair for updates. Being Serializable lets a list of entries
 * travel inside an Intent extra.
 */
package com.galvano.platform.common.policy.model;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyplePolicyInfo implements Serializable, Comparable<JoyplePolicyInfo>
{
    private static final long serialVersionUID = 1L;

    private int mOrder;
    private PolicyType mType;
    private boolean mRequired;
    private String mUrl;
    private String mComment;
    private String mCompany;
    private String mRawData;
    private boolean mAgreePolicy;


    public JoyplePolicyInfo(JSONObject data)
    {
        mRawData = data.toString();
        mOrder = data.optInt("ordering");
        // valueOf throws IllegalArgumentException for any name not in PolicyType, including the
        // empty string optString returns when "type" is absent, so a bad entry fails the whole
        // constructor.
        mType = PolicyType.valueOf(data.optString("type"));
        // Only "Y" in any case marks an entry required; "N", any other text or a missing key gives
        // false.
        mRequired = data.optString("required").toUpperCase().equals("Y");
        mUrl = data.optString("url");
        mComment = data.optString("comment");
        mCompany = data.optString("company");
        // "agreed" is read here as a JSON boolean, unlike JoypleUserPolicyInfo, which expects a
        // "Y"/"N" string.
        mAgreePolicy = data.optBoolean("agreed");
    }

    /**
     * Locally built entries have order 0 and null url, comment, company and raw data, so the
     * getters return "" for them. Only PRIVACY, SERVICE and SERVICE_AD become required.
     */
    public JoyplePolicyInfo(PolicyType policyType, boolean isAgreePolicy)
    {
        mType = policyType;
        mAgreePolicy = isAgreePolicy;

        mRequired = false;

        if(mType == PolicyType.PRIVACY || mType == PolicyType.SERVICE || mType == PolicyType.SERVICE_AD)
        {
            mRequired = true;
        }

    }

    public int getOrder()
    {
        return mOrder;
    }

    public PolicyType getType()
    {
        return mType;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public void setIsAgreePolicy(boolean isAgree)
    {
        mAgreePolicy = isAgree;
    }

    public boolean isAgreePolicy()
    {
        return mAgreePolicy;
    }

    public String getUrl()
    {
        return TextUtils.isEmpty(mUrl) ? "" : mUrl;
    }

    public String getComment()
    {
        return TextUtils.isEmpty(mComment) ? "" : mComment;
    }

    public String getCompany()
    {
        return TextUtils.isEmpty(mCompany) ? "" : mCompany;
    }

    public String getRawData()
    {
        return TextUtils.isEmpty(mRawData) ? "" : mRawData;
    }

    /**
     * Optional entries return the comment untouched. A required one is coloured only if it starts
     * with "(" and its first ")" is at index 2 or later, so at least one character sits inside.
     * For example "(Req) Terms" gives "(Req)" in orange followed by " Terms" in plain text.
     */
    public CharSequence getHtmlComment()
    {
        if(!isRequired())
        {
            return mComment;
        }

        int iStartPosition = getComment().indexOf("(");
        int iEndPosition = getComment().indexOf(")");

        if(iStartPosition == 0 && iEndPosition >= 2)
        {
            return Html.fromHtml("<font color=\"#ff9600\">"+mComment.substring(iStartPosition, iEndPosition+1)+"</font>" +mComment.substring(iEndPosition+1));
        }

        return mComment;
    }

    /**
     * Uses the same keys as the JSON constructor, writing required back as "Y"/"N" and agreed as a
     * boolean, so the output can be parsed again by that constructor. If any put fails, an empty
     * object is returned.
     */
    public JSONObject getJsonData()
    {
        JSONObject data;

        try
        {
            data = new JSONObject();
            data.put("ordering", mOrder);
            data.put("type", mType.toString());
            data.put("required", (mRequired) ? "Y" : "N");
            data.put("url", mUrl);
            data.put("comment", mComment);
            data.put("company", mCompany);
            data.put("agreed", mAgreePolicy);
        }
        catch(JSONException e)
        {
            data = new JSONObject();
        }

        return data;
    }

    @Override
    public int compareTo(@NonNull JoyplePolicyInfo compare)
    {
        if(this.mOrder < compare.getOrder())
        {
            return -1;
        }
        else if(this.getOrder() > compare.getOrder())
        {
            return 1;
        }
        return 0;
    }

    /**
     * Short update payload: agreed is sent as a "Y"/"N" string here, not the boolean that
     * getJsonData writes. If a put fails, whatever keys were added so far are still returned.
     */
    public JSONObject getUpdatePolicyJsonData()
    {
        JSONObject data = new JSONObject();

        try
        {
            data.put("type", mType);
            data.put("agreed", (mAgreePolicy) ? "Y" : "N");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public String toString()
    {
        // Company is not included in this text.
        return "JoyplePolicyInfo\n"+
                "{\n" +
                "mOrder="+mOrder+"\n"+
                "mType="+mType+"\n"+
                "mRequired="+mRequired+"\n"+
                "mUrl="+mUrl+"\n"+
                "mComment="+mComment+"\n"+
                "mRaw="+mRawData+"\n"+
                "mAgreePolicy="+mAgreePolicy+"}"+"\n";
    }
}
