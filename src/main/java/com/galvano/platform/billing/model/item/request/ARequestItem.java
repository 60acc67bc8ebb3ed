/*
 * Models one purchase request for the configured market and produces the JSON and result objects
 * the billing flow sends or checks. The static createInAppItem factories read the market from
 * JoypleGameInfoManager and pick a market subclass, which supplies the market, money type, market
 * payload, extra JSON and create result. The payment key and market item info are attached
 * afterwards through setters. toExtraJSONString merges the subclass JSON with the game's developer
 * payload, while getInfoWithJson and toString dump the whole state.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ARequestItem {

	/**
	 * The boolean constructor sets "subs" or "inapp"; the string constructor stores any value, and
	 * isSubscription matches only "subs".
	 */
	private String mItemType;
	private String mUserKey;
	/**
	 * Null until setPaymentKey is called; getInfoWithJson and toString show whatever it holds at
	 * that moment.
	 */
	private String mPaymentKey;
	private String mProductId;
	private int mPrice;
	private String mName;
	private String mGameDeveloperPayload;
	protected String mPgDeveloperPayload;
	/**
	 * Market item info set through setPGItemInfo; the purchase classes fill it from the inventory
	 * query and reuse it as a cache.
	 */
	protected AItemInfo mPGItemInfo;
	protected static final String INAPP_ITEM_MONEY_TYPE = "money_type";
	protected static final String INAPP_ITEM_ID = "product_id";
	protected static final String INAPP_ITEM_NAME = "product_name";
	protected static final String INAPP_ITEM_PRICE = "product_price";
	protected static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";

	protected ARequestItem(String userKey, String itemType, String productId,
			String name, int price, String developerPayload) {
		mUserKey = userKey;
		mProductId = productId;
		mName = name;
		mPrice = price;
		mItemType = itemType;
		mGameDeveloperPayload = developerPayload;
	}

	/**
	 * Maps the flag to the type string, so true gives "subs" and false gives "inapp".
	 */
	protected ARequestItem(String userKey, boolean isSubscription, String productId,
			String name, int price, String developerPayload) {
		mUserKey = userKey;
		mProductId = productId;
		mName = name;
		mPrice = price;
		if (isSubscription)
			mItemType = "subs";
		else
			mItemType = "inapp";
		mGameDeveloperPayload = developerPayload;
	}

	/**
	 * Picks the subclass from the current market. Google, ONE store and Facebook get an empty name
	 * whatever name is passed, while MyCard, Alipay, Amazon and the Joyple gateway keep it. Any
	 * other market falls back to the Google item with the name kept. Example: market MYCARD with
	 * name "Gem 100" yields a RequestItemMyCard named "Gem 100".
	 */
	public static ARequestItem createInAppItem(String userKey, String itemType,
			String productId, int price, String name, String developerPayload) {
		ARequestItem requestItem;
		switch (JoypleGameInfoManager.GetInstance().getMarket()) {
		case GOOGLE:
			requestItem = new RequestItemGoogle(userKey, itemType, productId,
					"", price, developerPayload);
			break;
		case ONESTORE:
			requestItem = new RequestItemOneStore(userKey, itemType, productId,
					"", price, developerPayload);
			break;
		case MYCARD:
			requestItem = new RequestItemMyCard(userKey, itemType, productId,
					name, price, developerPayload);
			break;
		case ALIPAY:
			requestItem = new RequestItemAlipay(userKey, itemType, productId,
					name, price, developerPayload);
			break;
		case AMAZON:
			requestItem = new RequestItemAmazon(userKey, itemType, productId,
					name, price, developerPayload);
			break;
		case PG_JOYPLE:
			requestItem = new RequestItemPGJoyple(userKey, itemType, productId,
					name, price, developerPayload);
			break;
		case FACEBOOK_CLOUD:
			requestItem = new RequestItemFacebook(userKey, itemType, productId,
					"", price, developerPayload);
			break;
		default:
			requestItem = new RequestItemGoogle(userKey, itemType, productId,
					name, price, developerPayload);
		}
		return requestItem;
	}

	/**
	 * Uses the same market-to-subclass mapping as the string overload; the boolean constructor
	 * derives the item type from the flag.
	 */
	public static ARequestItem createInAppItem(String userKey, boolean isSubscription,
			String productId, int price, String name, String developerPayload) {
		ARequestItem requestItem;
		switch (JoypleGameInfoManager.GetInstance().getMarket()) {
		case GOOGLE:
			requestItem = new RequestItemGoogle(userKey, isSubscription, productId,
					"", price, developerPayload);
			break;
		case ONESTORE:
			requestItem = new RequestItemOneStore(userKey, isSubscription, productId,
					"", price, developerPayload);
			break;
		case MYCARD:
			requestItem = new RequestItemMyCard(userKey, isSubscription, productId,
					name, price, developerPayload);
			break;
		case ALIPAY:
			requestItem = new RequestItemAlipay(userKey, isSubscription, productId,
					name, price, developerPayload);
			break;
		case AMAZON:
			requestItem = new RequestItemAmazon(userKey, isSubscription, productId,
					name, price, developerPayload);
			break;
		case PG_JOYPLE:
			requestItem = new RequestItemPGJoyple(userKey, isSubscription, productId,
					name, price, developerPayload);
			break;
		case FACEBOOK_CLOUD:
			requestItem = new RequestItemFacebook(userKey, isSubscription, productId,
					"", price, developerPayload);
			break;
		default:
			requestItem = new RequestItemGoogle(userKey, isSubscription, productId,
					name, price, developerPayload);
		}
		return requestItem;
	}

	public void setPaymentKey(String paymentKey) {
		mPaymentKey = paymentKey;
	}

	public void setPGItemInfo(AItemInfo pgItemInfo) {
		mPGItemInfo = pgItemInfo;
	}

	public AItemInfo getPGItemInfo() {
		return mPGItemInfo;
	}

	public abstract Market getMarket();

	public abstract eMoneyType getMoneyType();

	public abstract String getPGDeveloperPayload();

	public abstract JSONObject toExtraJSON() throws JSONException;

	public abstract InAppItemResult getCreateResult();

	/**
	 * The extra JSON every market sends with /pay/key.
	 */
	protected JSONObject getDefaultExtraJSON() throws JSONException {
		// A null product id or name is left out of the object, because JSONObject.put with a null
		// value drops the key.
		return new JSONObject()
				.put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue())
				.put(INAPP_ITEM_ID, mProductId)
				.put(INAPP_ITEM_NAME, mName)
				.put(INAPP_ITEM_PRICE, mPrice);
	}

	/**
	 * An item needs a product id to be bought.
	 */
	protected InAppItemResult getDefaultCreateResult() {
		// TextUtils.isEmpty treats null and "" alike, so both give failure code -3501. A present
		// id gives code 0, which InAppItemResult.isSuccess reads as success.
		if (TextUtils.isEmpty(mProductId)) {
			return new InAppItemResult(-3501, "Invalid product id");
		}
		return new InAppItemResult(0, "");
	}

	public String getUserKey() {
		return mUserKey;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getName() {
		return mName;
	}

	public int getPrice() {
		return mPrice;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getPaymentKey() {
		return mPaymentKey;
	}

	public boolean isSubscription() {
		// The comparison is null-safe, so a null type counts as not a subscription.
		return TextUtils.equals(mItemType, "subs");
	}

	/**
	 * Returns "" if building the JSON throws. Otherwise it returns the subclass JSON, or an empty
	 * object when that is null, with developer_payload added only for a non-empty game payload.
	 * Example: subclass JSON {"product_id":"p1"} and payload "abc" give
	 * {"product_id":"p1","developer_payload":"abc"}.
	 */
	public String toExtraJSONString() {
		String json = "";
		try {
			JSONObject jsonObject = toExtraJSON();
			if (jsonObject == null)
				jsonObject = new JSONObject();

			if (!TextUtils.isEmpty(mGameDeveloperPayload))
				jsonObject.put(INAPP_DEVELOP_PAYLOAD, mGameDeveloperPayload);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Any exception, including one from getPGDeveloperPayload, is swallowed and the object filled
	 * so far is returned. Null fields are absent because put with a null value removes the key.
	 */
	public JSONObject getInfoWithJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_key", mUserKey);
			obj.put("payment_key", mPaymentKey);
			obj.put(INAPP_ITEM_ID, mProductId);
			obj.put(INAPP_ITEM_NAME, mName);
			obj.put(INAPP_ITEM_PRICE, mPrice);
			obj.put("item_type", mItemType);
			obj.put("joyple_developer_payload", mGameDeveloperPayload);
			obj.put("pg_developer_payload", getPGDeveloperPayload());
		} catch (Exception e) {
		}
		return obj;
	}

	@Override
	public String toString() {
		return "[\nUserKey : " + mUserKey + "\nPaymentKey : " + mPaymentKey
				+ "\nProductId : " + mProductId + "\nName : " + mName
				+ "\nPrice : " + mPrice + "\nItemType : " + mItemType
				+ "\nGameDeveloperPayload : " + mGameDeveloperPayload + "\n]";
	}

	/**
	 * Outcome of building a request: code 0 means success, and any other code, such as -3501 from
	 * getDefaultCreateResult, is a failure carrying a message. As a non-static inner class, each
	 * instance is bound to an ARequestItem.
	 */
	public class InAppItemResult {
		/**
		 * The -1 initializer is always replaced by the constructor's value.
		 */
		private int mResponse = -1;
		private String mMessage;

		public InAppItemResult(int response, String message) {
			mResponse = response;
			mMessage = message;
		}

		public int getResponse() {
			return mResponse;
		}

		public String getMessage() {
			return mMessage;
		}

		public boolean isSuccess() {
			return mResponse == 0;
		}
	}
}
