/*
 * Wraps an already-parsed listing JSON object and answers each getter from it, with empty strings
 * for missing keys. Item type is always "inapp", the original price equals the price, and currency
 * comes from the listing's currency code. getItemInfo collects every getter except item type under
 * snake_case keys.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoFacebook extends AItemInfo {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    /**
     * Keeps the caller's JSONObject itself plus a string snapshot taken now, so later changes to
     * the object show in the getters but not in mOriginalJson.
     */
    public ItemInfoFacebook(JSONObject jsonSkuDetails) {
        mOriginalJson = jsonSkuDetails.toString();
        mParsedJson = jsonSkuDetails;
    }

    public String getProductId() {
        return mParsedJson.optString("productID");
    }

    @Override
    public String getItemType() {
        return "inapp";
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }

    public String getDescription() {
        return mParsedJson.optString("description");
    }

    /**
     * Only digits and periods are kept before parsing: "$1,299.00" becomes 1299.0. A missing price
     * leaves "", which fails to parse and returns 0.
     */
    public double getPrice() {
        try {
            return Double.parseDouble(getPrice(mParsedJson.optString("price")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getCurrency() {
        return mParsedJson.optString("priceCurrencyCode");
    }

    @Override
    public String getCurrencySymbol() {
        return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
    }

    @Override
    public double getOriginalPrice() {
        return getPrice();
    }

    public String getIconUrl() {
        return mParsedJson.optString("imageURI");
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

    private String getPrice(String price) {
        return price.replaceAll("[^0-9.]", "");
    }
}
