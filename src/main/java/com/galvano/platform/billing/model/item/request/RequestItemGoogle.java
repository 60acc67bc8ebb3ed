/*
 * Describes one Google Play purchase request priced in USD, with ARequestItem's default extra JSON
 * and create result. The developer payload always holds the payment key, the user key and the
 * product id. When the game info holds a Kakao player id, two more fields are appended.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request on Google Play.
 */
public class RequestItemGoogle extends ARequestItem {

	public RequestItemGoogle(String userKey, String itemType, String productId,
			String name, int price, String developerPayload) {
		super(userKey, itemType, productId, name, price, developerPayload);
	}

	public RequestItemGoogle(String userKey, boolean isSubscription, String productId,
			String name, int price, String developerPayload) {
		super(userKey, isSubscription, productId, name, price, developerPayload);
	}

	@Override
	public Market getMarket() {
		return Market.GOOGLE;
	}

	@Override
	public eMoneyType getMoneyType() {
		return eMoneyType.USD;
	}

	@Override
	public String getPGDeveloperPayload() {
		// "paymentKey#userKey#productId", plus "#loginType#kakaoId" for a Kakao player (read by the purchase).
		String payload = getPaymentKey() + "#" + getUserKey() + "#" + getProductId();
		// The Kakao id comes from the JoypleGameInfoManager singleton, so the payload follows
		// whichever player is signed in when the purchase starts.
		String kakaoId = JoypleGameInfoManager.GetInstance().getKakaoPlayerId();
		// TextUtils.isEmpty treats both null and an empty id as "no Kakao player", so in that case
		// only the three-field payload is sent.
		if (!TextUtils.isEmpty(kakaoId)) {
			// For example, P1#U9#gem_100 with Kakao id K7 becomes P1#U9#gem_100#, then the Kakao
			// login type, then #K7.
			payload += "#" + AuthType.KAKAO.getLoginType() + "#" + kakaoId;
		}
		return payload;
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
