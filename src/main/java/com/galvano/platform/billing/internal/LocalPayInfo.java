package com.galvano.platform.billing.internal;

/**
 * A payment key and the store order id kept for it on the device (BillingUtils.SaveLocalPayInfo).
 */
public class LocalPayInfo {
    private final String mPaymentKey;
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mPaymentKey = paymentKey;
        mOrderId = orderId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
