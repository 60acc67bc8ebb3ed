/*
 * Defines the listing fields each store-specific item class must supply from that store's data.
 * toString puts every field on its own "Name : value" line through the abstract getters, so it
 * reflects each subclass's choices, such as a fixed item type or an empty icon URL.
 */
package com.galvano.platform.billing.model.item.info;

import org.json.JSONObject;

/**
 * property 구매할 아이템 정보
 */
public abstract class AItemInfo {
    /**
     * 구매할 상품 아이디
     */
    public abstract String getProductId();

    /**
     * 구매할 상품 타입
     *
     * @return inapp or subs
     */
    public abstract String getItemType();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract double getPrice();

    public abstract String getCurrency();
    public abstract String getCurrencySymbol();

    public abstract double getOriginalPrice();
    public abstract String getIconUrl();

    /**
     * Builds a JSON summary; which keys are included varies by subclass.
     */
    public abstract JSONObject getItemInfo();

    @Override
    public String toString() {
        return "ProductId : " + getProductId()
                + "\nItemType : " + getItemType()
                + "\nTitle : " + getTitle()
                + "\nDescription : " + getDescription()
                + "\nPrice : " + getPrice()
                + "\nCurrency : " + getCurrency()
                + "\nCurrencySymbol : " + getCurrencySymbol()
                + "\nOriginalPrice : " + getOriginalPrice()
                + "\nIconUrl : " + getIconUrl()
                + "\n";
    }
}
