/*
 * Describes a listing either parsed from a JSON string or built from a product id, name and price
 * passed in directly. Each getter checks whether parsed JSON exists and reads from it, or else
 * returns the field set by the second constructor. Currency and its symbol are fixed, description
 * and icon URL are empty, and getItemInfo leaves out description, original price and icon.
 */
package com.galvano.platform.billing.model.item.info;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoOneStore extends AItemInfo {
	private final String mOriginalJson;
    private final JSONObject mParsedJson;

    // JSON 없이 생성된 경우 사용하는 값
    private String mProductId;
    private String mTitle;
    private double mPrice;

	public ItemInfoOneStore(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(mOriginalJson);
    }

    /**
     * Leaves both JSON fields null, which switches every getter to the stored values.
     */
    public ItemInfoOneStore(String productId, String productName, double productPrice) {
        mOriginalJson = null;
        mParsedJson = null;
        
        mProductId = productId;
        mTitle = productName;
        mPrice = productPrice;
    }
    
    @Override
    public String getProductId() {
        return (mParsedJson != null)
        		? mParsedJson.optString("productId")
        		: mProductId;
    }

    @Override
    public String getItemType() {
        return "inapp";
    }

    @Override
    public String getTitle() {
    	return (mParsedJson != null)
    			? mParsedJson.optString("title")
    			: mTitle;
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * From JSON the price is read with optInt, so it is a whole number, or 0 when the key is
     * missing. Otherwise the constructor's double is returned unchanged.
     */
    @Override
    public double getPrice() {
        return (mParsedJson != null)
        		? mParsedJson.optInt("price")
        		: mPrice;
    }

    @Override
    public String getCurrency() {
        return "KRW"; 
    }

    @Override
    public String getCurrencySymbol() {
        return "\u20a9";
    }

    @Override
    public double getOriginalPrice() {
        return getPrice();
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public JSONObject getItemInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.getTitle());
            json.put("product_id", this.getProductId());
            json.put("price", this.getPrice());
            json.put("currency_symbol", this.getCurrencySymbol());
            json.put("currency", this.getCurrency());
        } catch (JSONException e) {

        }
        return json;
    }
}
