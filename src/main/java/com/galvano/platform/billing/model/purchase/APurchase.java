/*
 * Base for a completed store purchase. It holds the request item the purchase belongs to, plus the
 * order id, token, transaction and raw JSON that subclasses parse, and it builds the shared
 * receipt-save parameters. Subclasses fill these fields in their constructors and add market
 * fields in getSaveReceiptParams, which reports through a callback.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APurchase {

	protected ARequestItem mRequestItem;
	/**
	 * These fields start as "", so unset values reach the parameter map as empty strings rather
	 * than null.
	 */
	protected String mOriginalJson = "";
	protected String mOrderId = "";
	protected String mToken = "";
	protected String mTransaction = "";
	
	public abstract void getSaveReceiptParams(IJoypleResultCallback<Map<String, Object>> callback);
	
	/**
	 * This and the key accessors down to getPaymentKey return false or "" when no request item is
	 * attached.
	 */
	public boolean isSubScription() {
		if (mRequestItem != null) {
			return mRequestItem.isSubscription();
		}
		
		return false;
	};
	public String getOriginalJsonStr(){return mOriginalJson;};
	/**
	 * Parses the raw string anew on each call and throws JSONException if it is not valid JSON.
	 */
	public JSONObject getOriginalJson() throws JSONException{return new JSONObject(mOriginalJson);};
	public String getProductId(){
		if (mRequestItem != null) {
			return mRequestItem.getProductId();
		}
		
		return "";
	};
	public String getItemType(){
		if (mRequestItem != null) {
			return mRequestItem.getItemType();
		}
		
		return "";
	};
	public String getUserKey(){
		if (mRequestItem != null) {
			return mRequestItem.getUserKey();
		}
		
		return "";
	};
	public String getPaymentKey(){
		if (mRequestItem != null) {
			return mRequestItem.getPaymentKey();
		}
		
		return "";
	};
	
	public String getOrderId() {
		return mOrderId;
	}
	
	public String getToken() {
		return mToken;
	}
	
	/**
	 * Dereferences mRequestItem without a check, so a request item must be attached first.
	 * market_code comes from the request item's market.
	 */
	protected Map<String, Object> getSaveReceiptDefaultParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client_secret",
				JoypleGameInfoManager.GetInstance().getClientSecret());
		params.put("market_code", mRequestItem.getMarket().getMarketCode(true));
		params.put("userkey", mRequestItem.getUserKey());
		params.put("product_id", mRequestItem.getProductId());
		params.put("payment_key", mRequestItem.getPaymentKey());
		params.put("money_type", mRequestItem.getMoneyType().getValue());
		params.put("order_id", mOrderId);
		params.put("receipt", mToken);
		params.put("transaction", mTransaction);
		params.put("is_subscription", isSubScription());
		return params;
	}
}
