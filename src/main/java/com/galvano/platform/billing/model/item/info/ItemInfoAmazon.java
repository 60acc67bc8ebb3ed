/*
 * Parses a SKU details JSON string once at construction and answers each getter from it, with
 * empty strings for missing keys. Item type is always "inapp" and currency is always empty. The
 * currency symbol comes from the formatted price text, which getPrice also strips down to a
 * number.
 */
package com.galvano.platform.billing.model.item.info;

import com.galvano.platform.billing.internal.BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class ItemInfoAmazon extends AItemInfo {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    /**
     * Throws JSONException if the text is not a JSON object, so no instance holds unparsed data.
     */
    public ItemInfoAmazon(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(mOriginalJson);
    }

    public String getProductId() {
        return mParsedJson.optString("sku");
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
     * The price text is cleaned by the private helper and then parsed. A missing price gives "",
     * and any text that is still not a number, such as "12 USD", returns 0.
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
        return "";
    }

    public String getCurrencySymbol() {
        return BillingUtils.GetCurrencySymbol(mParsedJson.optString("price"));
    }

    public double getOriginalPrice() {
        return getPrice();
    }

    public String getIconUrl() {
        return mParsedJson.optString("smallIconUrl");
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
            json.put("original_price", this.getOriginalPrice());
            json.put("product_icon_url", this.getIconUrl());
        } catch (JSONException e) {

        }
        return json;
    }

    /**
     * Removes every character except ASCII letters, digits, whitespace, periods and Hangul
     * syllables, e.g. "$1,299.99" becomes "1299.99".
     */
    private String getPrice(String price) {
        return price.replaceAll("[^가-힣xfe0-9a-zA-Z\\s.]", "");
    }
}
