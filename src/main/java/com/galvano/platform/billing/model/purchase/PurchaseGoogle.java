/*
 * Parses a Google Play purchase JSON into order id, token, package and time, then turns it into
 * receipt-save parameters. The developer payload, split on '#', supplies payment and user keys
 * when no request item is given, and a login type and id at positions 3 and 4.
 * getSaveReceiptParams first gets market item info, cached or from queryInventory. It then adds
 * price, currency, locale, time, package and, for Kakao logins, the uid.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.item.request.RequestItemGoogle;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseGoogle extends APurchase {

	private String mPackageName;
	private long mPurchaseTime;
	/**
	 * -1 means no login type was found in the payload; getSaveReceiptParams then skips the login
	 * fields.
	 */
	private int mLoginType = -1;
	private String mKakaoId;
	
	public PurchaseGoogle(ARequestItem requestItem, String itemType,
			String originalJson) throws JSONException {
		mRequestItem = requestItem;
		mOriginalJson = originalJson;
		JSONObject jsonObject = getOriginalJson();
		String[] developerPayloads = jsonObject.optString("developerPayload")
				.split("#");
		// Example: "pk#uk#x#3#id" splits into five parts, giving login type 3 and id "id".
		if (developerPayloads.length > 3) {
			mLoginType = Integer.parseInt(developerPayloads[3]);
			mKakaoId = developerPayloads[4];
		}

		// Rebuilds a request item with an empty name, zero price and no game payload. With fewer
		// than two payload parts, both keys stay "".
		if (mRequestItem == null) {
			String paymentKey = "";
			String userKey = "";
			if (developerPayloads.length > 1) {
				paymentKey = developerPayloads[0];
				userKey = developerPayloads[1];
			}
			String productId = jsonObject.optString("productId");
			mRequestItem = new RequestItemGoogle(userKey, itemType, productId,
					"", 0, "");
			mRequestItem.setPaymentKey(paymentKey);
		}
		mOrderId = jsonObject.optString("orderId");
		// Falls back to paymentKey.userKey, for example "pk.uk", so an order id exists even when
		// the JSON has none.
		if (ObjectUtils.isEmpty(mOrderId)) {
			mOrderId = mRequestItem.getPaymentKey() + "."
					+ mRequestItem.getUserKey();
		}
		// Prefers "token" and uses "purchaseToken" only when "token" is absent. optLong below
		// gives 0 for a missing time.
		mToken = jsonObject.optString("token",
				jsonObject.optString("purchaseToken"));
		mPackageName = jsonObject.optString("packageName");
		mPurchaseTime = jsonObject.optLong("purchaseTime");
	}
	
	/**
	 * A failure from the item-info step is forwarded with its code and message before any
	 * parameters are built.
	 */
	@Override
	public void getSaveReceiptParams(final IJoypleResultCallback<Map<String, Object>> callback) {
		getPGItemInfo(new IJoypleResultCallback<AItemInfo>() {
			@Override
			public void onResult(JoypleResult<AItemInfo> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.<Map<String, Object>>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}
				
				Map<String, Object> params = getSaveReceiptDefaultParams();
				
				try {
					AItemInfo pgItemInfo = result.getContent();
					
					if ( null != pgItemInfo ) {
						params.put("product_price", pgItemInfo.getPrice());
					}
					JSONObject userPurchaseData = new JSONObject();
					if ( null != pgItemInfo ) {
						userPurchaseData.put("currency", pgItemInfo.getCurrency());						
						userPurchaseData.put("product_price", pgItemInfo.getPrice());
					}
					userPurchaseData.put("country", DeviceUtilsManager.GetInstance().getLocale());
					userPurchaseData.put("purchase_time", mPurchaseTime);					
					userPurchaseData.put("package_name", mPackageName);
					// Login fields are added only when a type was parsed and AuthType maps it to
					// KAKAO; other login types add nothing.
					if (mLoginType != -1) {
						AuthType authType = AuthType.valueOf(mLoginType);
						JoypleLogger.d("user_purchase_data authType : "+ authType);
						if (authType == AuthType.KAKAO) {
							userPurchaseData.put("uid", mKakaoId);
							userPurchaseData.put("login_type", mLoginType);
						}
					}
					params.put("user_purchase_data", userPurchaseData.toString());
				} catch (JSONException e) {
					// A JSON error is only logged; success is still reported with whatever
					// parameters were set before it.
					e.printStackTrace();
				}
				callback.onResult(JoypleResult.GetSuccessResult(params));
			}
		});
	}
	
	/**
	 * Uses the request item's cached info when present. Otherwise it queries inventory for this
	 * product and type, fails with -500 on an empty list, and caches the first entry on the
	 * request item for later calls.
	 */
	private void getPGItemInfo(final IJoypleResultCallback<AItemInfo> callback) {
		if (mRequestItem.getPGItemInfo() != null) {
			callback.onResult(JoypleResult.GetSuccessResult(mRequestItem.getPGItemInfo()));
			return;
		}
		
		JoypleBillingImpl.GetInstance().queryInventory(
				mRequestItem.isSubscription(), mRequestItem.getProductId(),
				new IJoypleResultCallback<List<AItemInfo>>() {
					@Override
					public void onResult(
							JoypleResult<List<AItemInfo>> result) {
						if (!result.isSuccess()) {
							callback.onResult(JoypleResult.<AItemInfo>GetFailResult(
									result.getErrorCode(), result.getErrorMessage()));
							return;
						}
						
						List<AItemInfo> itemInfos = result.getContent();
						if(itemInfos.size() == 0) 
						{
							callback.onResult(JoypleResult.<AItemInfo>GetFailResult(-500, "Item Info Empty!!"));
							return;
						}

						AItemInfo itemInfo = itemInfos.get(0);
						mRequestItem.setPGItemInfo(itemInfo);
						callback.onResult(JoypleResult.GetSuccessResult(itemInfo));
					}
				});
	}

}
