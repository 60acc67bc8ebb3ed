/*
 * Describes one Facebook cloud purchase request priced in USD, with ARequestItem's default extra
 * JSON and create result. Its developer payload carries two extra fields, the device locale and a
 * timestamp, on top of the payment key and the user key.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request on Facebook (cloud play).
 */
public class RequestItemFacebook extends ARequestItem {

	public RequestItemFacebook(String userKey, String itemType, String productId,
			String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	public RequestItemFacebook(String userKey, boolean isSubscription, String productId,
			String name, int price, String developerPayload) {
		super(userKey, isSubscription, productId, name, price, developerPayload);
	}

	@Override
	public Market getMarket() {
		return Market.FACEBOOK_CLOUD;
	}

	@Override
	public eMoneyType getMoneyType() {
		return eMoneyType.USD;
	}

	/**
	 * The last field is System.currentTimeMillis() read at call time, so two calls for the same
	 * item give different payloads. For example, payment key P1, user key U9 and time 1000 give
	 * P1#U9, then the locale, then #1000.
	 */
	@Override
	public String getPGDeveloperPayload() {
		// "paymentKey#userKey#country#purchaseTime", as PurchaseFacebook reads it.
		return getPaymentKey() + "#" + getUserKey() + "#" + DeviceUtilsManager.GetInstance().getLocale()
				+ "#" + System.currentTimeMillis();
	}

	@Override
	public JSONObject toExtraJSON() throws JSONException {
		return getDefaultExtraJSON();
	}

	@Override
	public InAppItemResult getCreateResult() {
		return getDefaultCreateResult();
	}
}
