/*
 * Collects a store's purchases in arrival order and its external purchases keyed by product id.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.billing.model.purchase.APurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The purchases and external purchases a store reported.
 */
public class IabInventory {
    /**
     * 얻어온 구매정보들을 저장
     */
    private List<APurchase> mPurchaseList;

    private HashMap<String, ExternalPurchase> mExternalPurchases;

    public IabInventory() {
        mPurchaseList = new ArrayList<>();
        mExternalPurchases = new HashMap<>();
    }

    /**
     * Returns the inventory's own list, so a caller's additions land in the inventory.
     */
    public List<APurchase> getPurchases() {
        return mPurchaseList;
    }

    public List<ExternalPurchase> getExternalPurchases() {
        return new ArrayList<>(mExternalPurchases.values());
    }

    public void addPurchase(APurchase purchase) {
        mPurchaseList.add(purchase);
    }

    /**
     * A second external purchase with the same product id replaces the first; getExternalPurchases
     * returns a fresh copy in map order, not insertion order.
     */
    public void addExternalPurchase(ExternalPurchase purchase) {
        mExternalPurchases.put(purchase.getProductId(), purchase);
    }
}
