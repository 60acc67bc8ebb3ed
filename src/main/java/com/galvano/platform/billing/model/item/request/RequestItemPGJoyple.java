/*
 * Describes one purchase request on the platform's own payment gateway: ARequestItem keeps the
 * shared fields and supplies the default extra JSON and create result, while this class fixes the
 * market, prices the item in KRW and builds the developer payload sent with the request.
 */
package com.galvano.platform.billing.model.item.request;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request on the platform's own payment gateway.
 */
public class RequestItemPGJoyple extends ARequestItem {

	public RequestItemPGJoyple(String userKey, String itemType, String productId,
			String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	public RequestItemPGJoyple(String userKey, boolean isSubscription, String productId,
			String name, int price, String developerPayload) {
		super(userKey, isSubscription, productId, name, price, developerPayload);
	}

	@Override
	public Market getMarket() {
		return Market.PG_JOYPLE;
	}

	@Override
	public eMoneyType getMoneyType() {
		return eMoneyType.KRW;
	}

	/**
	 * Two fields joined by '#'. For example, payment key P1 and user key U9 give P1#U9.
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
