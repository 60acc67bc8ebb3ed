/*
 * Wraps a Facebook purchase response and turns it into receipt-save parameters. The constructor
 * reads ids from the response JSON and, when no request item is given, rebuilds one from the
 * '#'-separated developer payload. getSaveReceiptParams first obtains market item info, either
 * cached on the request item or fetched via queryInventory. It then adds price, currency, locale
 * and purchase time to the shared parameters.
 */
package com.galvano.platform.billing.model.purchase;

import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoFacebook;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.item.request.RequestItemFacebook;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFacebook extends APurchase {
	/**
	 * Declared here as a JSONObject, so code in this class reads this field rather than the
	 * inherited string field of the same name.
	 */
	private JSONObject mOriginalJson;
	/**
	 * Kept as the raw string from the response, whereas the Google and ONE store classes parse the
	 * time as a long.
	 */
	private String mPurchaseTime;

	public PurchaseFacebook(ARequestItem requestItem, JSONObject originalJson) {
		mRequestItem = requestItem;
		mOriginalJson = originalJson;
		mOrderId = mOriginalJson.optString("paymentID");
		mToken = mOriginalJson.optString("purchaseToken");
		mTransaction = mOriginalJson.optString("signedRequest");
		mPurchaseTime = mOriginalJson.optString("purchaseTime");

		// optString gives "" when the key is absent, and "".split("#") yields one empty element,
		// so a rebuilt item then keeps empty keys. Example: "pk#uk#KR#1700" gives payment key pk,
		// user key uk, country KR and time 1700.
		String[] developerPayloads = mOriginalJson.optString("developerPayload").split("#");
		if (mRequestItem == null) {
			String productId = mOriginalJson.optString("productID");
			String paymentKey = "";
			String userKey = "";
			String country = "";
			long purchaseTime = 0;
			if (developerPayloads.length > 1) {
				paymentKey = developerPayloads[0];
				userKey = developerPayloads[1];
				country = developerPayloads[2];
				try {
					// A non-numeric time leaves purchaseTime at 0.
					purchaseTime = Long.parseLong(developerPayloads[3]);
				} catch (NumberFormatException e){
				}
			}
			// A rebuilt item is always non-subscription, with an empty name, zero price and no
			// game payload.
			mRequestItem = new RequestItemFacebook(userKey, false, productId, "", 0, "");
			mRequestItem.setPaymentKey(paymentKey);

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("", country);
				jsonObject.put("", purchaseTime);
				// Storing this info lets getPGItemInfo answer without a query. If building it
				// throws, nothing is stored and the inventory query runs instead.
				ItemInfoFacebook pgItemInfo = new ItemInfoFacebook(jsonObject);
				mRequestItem.setPGItemInfo(pgItemInfo);
			} catch (JSONException e) {
			}
		}
	}
	
	@Override
	public void getSaveReceiptParams(final IJoypleResultCallback<Map<String, Object>> callback) {
		getPGItemInfo(new IJoypleResultCallback<AItemInfo>() {
			@Override
			public void onResult(JoypleResult<AItemInfo> result) {
				// A failure from the item-info step goes to the callback with its code and
				// message, and no parameters are built.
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
					params.put("user_purchase_data", userPurchaseData.toString());
				} catch (JSONException e) {
					// A JSON error is only logged; the callback still reports success with
					// whatever parameters were added before the error.
					e.printStackTrace();
				}
				callback.onResult(JoypleResult.GetSuccessResult(params));
			}
		});
	}
	
	/**
	 * Answers from the request item's cached info when present. Otherwise it queries inventory for
	 * this product, fails with -500 on an empty list, and caches the first entry so later calls
	 * skip the query.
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
