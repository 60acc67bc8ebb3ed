/*
 * Parses a ONE store purchase JSON, or takes order id, token and transaction directly, then turns
 * the purchase into receipt-save parameters. As in the Google class, a '#'-separated developer
 * payload gives payment and user keys plus an optional login type and id. getSaveReceiptParams
 * gets market item info, cached or from queryInventory. It then adds price, currency, locale,
 * time, package and, for Kakao logins, the uid.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.item.request.RequestItemOneStore;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOneStroe extends APurchase {

	private String mPackageName;
	private long mPurchaseTime;
	private int mLoginType = -1;
	private String mKakaoId;
	
	public PurchaseOneStroe(ARequestItem requestItem, String originalJson) throws JSONException {
		mRequestItem = requestItem;
		mOriginalJson = originalJson;
		JSONObject jsonObject = getOriginalJson();
		// Example: "pk#uk#x#3#id" gives payment key pk, user key uk, login type 3 and id "id".
		String[] developerPayloads = jsonObject.optString("developerPayload").split("#");
		if (developerPayloads.length > 3) {
			mLoginType = Integer.parseInt(developerPayloads[3]);
			mKakaoId = developerPayloads[4];
		}
		
		// Takes the keys from payload parts 0 and 1 and builds a non-subscription item with an
		// empty name, zero price and no game payload.
		if (null == mRequestItem) {
			String paymentKey = developerPayloads[0];
			String userKey = developerPayloads[1];
			String productId = jsonObject.optString("productId");
			mRequestItem = new RequestItemOneStore(userKey, false, productId, "", 0, "");
			mRequestItem.setPaymentKey(paymentKey);
		}
		
		mOrderId = jsonObject.optString("orderId");
		// The store's purchaseId serves as the receipt token; a missing purchaseTime gives 0.
		mToken = jsonObject.optString("purchaseId");
		mPackageName = jsonObject.optString("packageName");
		mPurchaseTime = jsonObject.optLong("purchaseTime");
	}
	
	/**
	 * Leaves the raw JSON "", package name null, time 0 and login type -1. As a result,
	 * package_name and the login fields are not sent, and purchase_time is 0.
	 */
	public PurchaseOneStroe(ARequestItem requestItem, String orderId, String token, String transaction){
		mRequestItem = requestItem;
		mOrderId = orderId;
		mToken = token;
		mTransaction = transaction;
	}
	
	@Override
	public void getSaveReceiptParams(final IJoypleResultCallback<Map<String, Object>> callback) {
		getPGItemInfo(new IJoypleResultCallback<AItemInfo>() {
			@Override
			public void onResult(JoypleResult<AItemInfo> result) {
					
				// Parameters are built whether or not the item-info step succeeded; null content
				// only drops the price and currency fields.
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
					// Login fields go out only when a type was parsed and AuthType maps it to
					// KAKAO.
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
					// A JSON error is only logged, and success is still reported with the
					// parameters set so far.
					e.printStackTrace();
				}
				callback.onResult(JoypleResult.GetSuccessResult(params));
			}
		});
	}
	
	/**
	 * Returns the request item's cached info when present. Otherwise it queries inventory, fails
	 * with -500 on an empty list, and caches the first entry so later calls skip the query.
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
