/*
 * Persists the in-progress Google purchase records as one JSON array string under a single key in
 * private SharedPreferences. Each public operation loads the whole array, changes the list in
 * memory and writes it all back; those methods are synchronized on the single instance, so two
 * changes cannot interleave between load and store. initialize must run before any other call,
 * because preferences() reads the context it sets. An unreadable array loads as only the records
 * parsed before the error, and one record that fails to serialize cancels the whole write.
 */
package com.galvano.platform.billing.pg.google.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the Google purchase requests in progress (one per payment key) in the app's preferences,
 * so they survive a restart. Answers at once on the caller's thread.
 */
public class GoogleLocalDataManager {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleLocalDataManager.class);
    private static final String PREFERENCE_NAME = "com.galvano.platform.billing.google";
    private static final String PURCHASE_DATA_KEY = "purchase_data";

    /**
     * The application context is kept, not the activity, so the singleton does not hold an
     * activity alive.
     */
    private Context mContext;

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
     */
    private static final class GoogleLocalDataManagerHolder {
        private static final GoogleLocalDataManager INSTANCE = new GoogleLocalDataManager();
    }

    public static GoogleLocalDataManager getInstance() {
        return GoogleLocalDataManagerHolder.INSTANCE;
    }

    public void initialize(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * The callback runs inside the lock with a newly loaded list; changing that list does not
     * change what is stored.
     */
    public synchronized void getPurcaseLocalData(IJoypleResultCallback<List<GoogleLocalDataInfo>> callback) {
        callback.onResult(JoypleResult.GetSuccessResult(load()));
    }

    /**
     * Replaces the record with the same payment key.
     */
    public synchronized void savePurcaseData(GoogleLocalDataInfo info) {
        List<GoogleLocalDataInfo> infos = load();
        // Removing first keeps at most one record per payment key; a null key matches nothing, so
        // such a record is only appended.
        remove(infos, info.getPaymentKey(), null);
        infos.add(info);
        store(infos);
    }

    public synchronized void deletePurchaseData(GoogleLocalDataInfo info) {
        deletePurchaseData(info.getPaymentKey());
    }

    public synchronized void deletePurchaseData(String paymentKey) {
        List<GoogleLocalDataInfo> infos = load();
        // Writes back only when something was removed; an unknown key leaves storage untouched.
        if (remove(infos, paymentKey, null)) {
            store(infos);
        }
    }

    public synchronized void deletePurchaseDataWithProductID(String productId) {
        List<GoogleLocalDataInfo> infos = load();
        // Drops every record for the product, whatever its payment key.
        if (remove(infos, null, productId)) {
            store(infos);
        }
    }

    /**
     * Walks backwards so removing index i does not shift the entries still to check. A record goes
     * if it matches either the payment key or the product id, and a null argument never matches;
     * for example, remove(list, "k1", null) drops only records keyed "k1".
     */
    private static boolean remove(List<GoogleLocalDataInfo> infos, String paymentKey, String productId) {
        boolean removed = false;
        for (int i = infos.size() - 1; i >= 0; i--) {
            GoogleLocalDataInfo info = infos.get(i);
            if ((paymentKey != null && paymentKey.equals(info.getPaymentKey()))
                    || (productId != null && productId.equals(info.getProductID()))) {
                infos.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private List<GoogleLocalDataInfo> load() {
        List<GoogleLocalDataInfo> infos = new ArrayList<GoogleLocalDataInfo>();
        try {
            // A missing key reads as an empty array, giving an empty list.
            JSONArray array = new JSONArray(preferences().getString(PURCHASE_DATA_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                infos.add(GoogleLocalDataInfo.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            JoypleLogger.e(TAG + "local data unreadable: " + e);
        }
        return infos;
    }

    private void store(List<GoogleLocalDataInfo> infos) {
        JSONArray array = new JSONArray();
        try {
            for (GoogleLocalDataInfo info : infos) {
                array.put(info.toJson());
            }
        } catch (JSONException e) {
            JoypleLogger.e(TAG + "local data not saved: " + e);
            // Returning before the commit leaves the previously stored array in place instead of
            // writing a partial one.
            return;
        }
        // commit writes synchronously, so the data is persisted before the synchronized caller
        // releases the lock.
        preferences().edit().putString(PURCHASE_DATA_KEY, array.toString()).commit();
    }
}
