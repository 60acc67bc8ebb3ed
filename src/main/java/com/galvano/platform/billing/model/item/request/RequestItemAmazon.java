/*
 * Describes one Amazon Appstore purchase request: ARequestItem keeps the shared fields and
 * supplies the default extra JSON and create result, while this class fixes the market, prices the
 * item in USD and builds the developer payload that is passed to the store.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request on the Amazon Appstore.
 */
public class RequestItemAmazon extends ARequestItem {

	public RequestItemAmazon(String userKey, String itemType, String productId,
			String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	public RequestItemAmazon(String userKey, boolean isSubscription, String productId,
			String name, int price, String developerPayload) {
		super(userKey, isSubscription, productId, name, price, developerPayload);
	}

	@Override
	public Market getMarket() {
		return Market.AMAZON;
	}

	@Override
	public eMoneyType getMoneyType() {
		return eMoneyType.USD;
	}

	/**
	 * Uses two fields joined by '#'. For example, payment key P1 with user key U9 becomes P1#U9.
	 */
	@Override
	public String getPGDeveloperPayload() {
		return getPaymentKey() + "#" + getUserKey();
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
