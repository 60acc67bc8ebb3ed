package com.galvano.platform.billing.internal;

/**
 * The store order id kept on the device for a payment key (BillingUtils.SaveLocalPayInfo).
 */
public class LocalPayInfo {
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mOrderId = orderId;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
