/*
 * Lists money types, each paired with a fixed integer returned by getValue.
 */
package com.galvano.platform.billing.model;

public enum eMoneyType {
    NONE(-1),
    USD(0),
    KRW(1),
    NTD(3),
    CNY(4),
    CNY_P(5);
		
	int mValue;
	eMoneyType(int value) {
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
}
