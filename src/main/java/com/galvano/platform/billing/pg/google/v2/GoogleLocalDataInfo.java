/*
 * Holds one Google purchase request together with Google's Purchase once it is known, and turns it
 * to and from JSON so GoogleLocalDataManager can keep it in preferences. Instances come from the
 * Builder or from fromJson, and both fields are final. toJson writes the request's info under
 * "item" and, only when a purchase exists, its original JSON under "purchase"; fromJson reads
 * those keys back, rebuilding the request as a RequestItemGoogle and restoring its payment key
 * separately.
 */
package com.galvano.platform.billing.pg.google.v2;

import com.android.billingclient.api.Purchase;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.item.request.RequestItemGoogle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request kept on the device while it runs, with Google's purchase once the store
 * answered (a pending one), so it can be finished after a restart.
 */
public class GoogleLocalDataInfo {
    private final ARequestItem mRequestItem;
    private final Purchase mGooglePurchase;

    private GoogleLocalDataInfo(ARequestItem requestItem, Purchase googlePurchase) {
        mRequestItem = requestItem;
        mGooglePurchase = googlePurchase;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private ARequestItem mRequestItem;
        private Purchase mGooglePurchase;

        public Builder joypleInAppItem(ARequestItem requestItem) {
            mRequestItem = requestItem;
            return this;
        }

        public Builder googlePurchase(Purchase googlePurchase) {
            mGooglePurchase = googlePurchase;
            return this;
        }

        /**
         * Nothing is checked here; the request item must be set, since getProductID,
         * getPaymentKey, getGoogleDeveloperPayload and toJson all read it.
         */
        public GoogleLocalDataInfo build() {
            return new GoogleLocalDataInfo(mRequestItem, mGooglePurchase);
        }
    }

    public String getProductID() {
        return mRequestItem.getProductId();
    }

    public String getPaymentKey() {
        return mRequestItem.getPaymentKey();
    }

    public ARequestItem getRequestInappItem() {
        return mRequestItem;
    }

    /**
     * "" until Google's purchase is known.
     */
    public String getOrderID() {
        return mGooglePurchase == null ? "" : mGooglePurchase.getOrderId();
    }

    public Purchase getGooglePurchase() {
        return mGooglePurchase;
    }

    public String getGoogleDeveloperPayload() {
        return mRequestItem.getPGDeveloperPayload();
    }

    /**
     * The "purchase" key is left out while no purchase exists, which is how fromJson tells the two
     * states apart.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("item", mRequestItem.getInfoWithJson());
        if (mGooglePurchase != null) {
            json.put("purchase", mGooglePurchase.getOriginalJson());
        }
        return json;
    }

    static GoogleLocalDataInfo fromJson(JSONObject json) throws JSONException {
        JSONObject item = json.getJSONObject("item");
        // The keys read here must match those getInfoWithJson writes; a missing key gives
        // optString's empty string or optInt's 0 instead of an exception.
        ARequestItem requestItem = new RequestItemGoogle(item.optString("user_key"), item.optString("item_type"),
                item.optString("product_id"), item.optString("product_name"), item.optInt("product_price"),
                item.optString("joyple_developer_payload"));
        // The payment key is set outside the constructor, and it is the value
        // GoogleLocalDataManager matches records on.
        requestItem.setPaymentKey(item.optString("payment_key"));
        // The second Purchase argument is the signature, which toJson does not store, so a rebuilt
        // purchase carries an empty one.
        Purchase googlePurchase = json.has("purchase") ? new Purchase(json.getString("purchase"), "") : null;
        return new GoogleLocalDataInfo(requestItem, googlePurchase);
    }

    @Override
    public String toString() {
        return "GoogleLocalDataInfo{item=" + mRequestItem + ", purchase=" + mGooglePurchase + "}";
    }
}
