/*
 * Parses a SKU details JSON string once at construction and serves the listing fields from it,
 * with empty strings or zero for missing keys. Prices come from integer micro-unit fields, not the
 * formatted price text, which is used only to derive the currency symbol. getItemInfo gathers
 * every getter except item type under snake_case keys.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class ItemInfoGoogle extends AItemInfo {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;
    private String mCurrencySymbol;

    public ItemInfoGoogle(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(mOriginalJson);
    }

    @Override
    public String getProductId() {
        return mParsedJson.optString("productId");
    }

    @Override
    public String getItemType() {
        return mParsedJson.optString("type");
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }

    public String getDescription() {
        return mParsedJson.optString("description");
    }

    /**
     * Divides micro-units by a million: 1990000 gives 1.99, and a missing field gives 0.
     */
    public double getPrice() {
        return mParsedJson.optLong("price_amount_micros") / 1000000d;
    }

    public String getCurrency() {
        return mParsedJson.optString("price_currency_code");
    }

    public String getCurrencySymbol() {
        return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
    }

    /**
     * Uses the original price field only when its key exists, e.g. original_price_micros 2990000
     * gives 2.99 even if the price is lower; otherwise it falls back to getPrice.
     */
    public double getOriginalPrice() {
        if(mParsedJson.has("original_price_micros")) {
            return mParsedJson.optLong("original_price_micros") / 1000000d;
        }

        return getPrice();
    }

    public String getIconUrl() {
        return mParsedJson.optString("iconUrl");
    }

    @Override
    public JSONObject getItemInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.getTitle());
            json.put("description", this.getDescription());
            json.put("product_id", this.getProductId());
            json.put("price", this.getPrice());
            json.put("currency_symbol", this.getCurrencySymbol());
            json.put("currency", this.getCurrency());
            json.put("original_price", this.getOriginalPrice());
            json.put("product_icon_url", this.getIconUrl());
        } catch (JSONException e) {

        }
        return json;
    }
}
