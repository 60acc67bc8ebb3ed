/*
 * Holds a purchase's product id, item type and raw JSON, and sets one of two purchase types from
 * the product id alone. Both constructors use the same rule, so raw strings and an APurchase with
 * the same product id give the same type. getInfoJson exposes the type, id and item type but not
 * the raw JSON.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.billing.model.purchase.APurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalPurchase {
    public static enum ePurchaseType {
        GOOGLE_PROMOTION, GOOGLE_POINT
    };

    /**
     * Defaults to GOOGLE_PROMOTION and only a constructor changes it: product id "pack.rew01"
     * contains ".rew" and becomes GOOGLE_POINT.
     */
    private ePurchaseType mPurchaseType = ePurchaseType.GOOGLE_PROMOTION;
    private String mProductId;
    private String mItemType;
    private String mOriginalJson;

    public ExternalPurchase(String productId, String itemType, String originalJson) {
        if(productId.contains(".rew")) {
            mPurchaseType = ePurchaseType.GOOGLE_POINT;
        }

        mProductId = productId;
        mItemType = itemType;
        mOriginalJson = originalJson;
    }

    public ExternalPurchase(APurchase purchase) {
        if(purchase.getProductId().contains(".rew")) {
            mPurchaseType = ePurchaseType.GOOGLE_POINT;
        }

        mProductId = purchase.getProductId();
        mItemType = purchase.getItemType();
        mOriginalJson = purchase.getOriginalJsonStr();
    }

    public ePurchaseType getmPaymentType() {
        return mPurchaseType;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public JSONObject getInfoJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("purchase_type", mPurchaseType.name());
            json.put("product_id", mProductId);
            json.put("item_type", mItemType);
        } catch(JSONException e) {}

        return json;
    }
}
