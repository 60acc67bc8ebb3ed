/*
 * Wraps a listing JSON object whose price sits in its publications array. The price is parsed once
 * in the constructor and cached, while the other getters read the JSON on each call. Item type is
 * fixed to "inapp", and icon URL and currency symbol are empty. getItemInfo returns only title,
 * description, id, price and currency.
 */
package com.galvano.platform.billing.model.item.info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoJoyple extends AItemInfo {
    private final JSONObject mOriginalJson;
    private double mPrice;

    /**
     * Only the first publication's productPrice is read, e.g. "1500" caches 1500.0. With no
     * publications array or an empty one, mPrice keeps its default 0, and text that will not parse
     * also gives 0.
     */
    public ItemInfoJoyple(JSONObject itemInfo) {
        mOriginalJson = itemInfo;

        // 가격을 publications 에서 가져올 수 있기 때문에
        // 미리 한번 Parsing 해서 갖고 있는다.
        try {
            final JSONArray publications = mOriginalJson.optJSONArray("publications");
            if(publications == null) {
                return;
            }

            if(publications.length() > 0) {
                mPrice = Double.parseDouble(publications.optJSONObject(0).optString("productPrice"));
            }
        } catch (NumberFormatException e) {
            mPrice = 0;
        }
    }

    public String getProductId() {
        return mOriginalJson.optString("productId");
    }

    @Override
    public String getItemType() {
        return "inapp";
    }

    public String getTitle() {
        return mOriginalJson.optString("defaultProductName");
    }

    public String getDescription() {
        return mOriginalJson.optString("defaultProductDescription");
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mOriginalJson.optString("defaultCurrency");
    }

    /**
     * Returns the same cached value as getPrice; there is no separate original price.
     */
    public double getOriginalPrice() {
        return mPrice;
    }

    public String getIconUrl() {
        return "";
    }

    @Override
    public JSONObject getItemInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.getTitle());
            json.put("description", this.getDescription());
            json.put("product_id", this.getProductId());
            json.put("price", this.getPrice());
            json.put("currency", this.getCurrency());
        } catch (JSONException e) {

        }
        return json;
    }

    @Override
    public String getCurrencySymbol() {
        // 조이플은 화폐타입이 따로 없다.
        return "";
    }
}
