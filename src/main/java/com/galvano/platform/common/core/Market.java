/*
 * Maps payment markets to numeric market codes and back. Each market also carries a flag saying
 * whether it needs extra market information.
 */
package com.galvano.platform.common.core;

public enum Market {

	GOOGLE(1,false),
	/**
	 * OneStore is the one market whose code depends on the store version: 2 for V2 and 5
	 * otherwise. ValueOf maps both codes back to ONESTORE.
	 */
	ONESTORE(2,true) {
		@Override
		public int getMarketCode(boolean isOneStoreV2) {
			if(isOneStoreV2) {
				return 2;
			} else {
				return 5;
			}

		}
	},
	MYCARD(21,true),
	ALIPAY(25,true),
	AMAZON(27,false),
	PG_JOYPLE(33,false),
	FACEBOOK_CLOUD(39,false);

	private boolean mRequiredMarketInfo = false;
	private int mMarketCode = 0;

	Market(int marketCode, boolean isRequiredMarketInfo) {
		mMarketCode = marketCode;
		mRequiredMarketInfo = isRequiredMarketInfo;
	}

	public int getMarketCode(boolean isOneStoreV2) {
		return mMarketCode;
	}

	public boolean isRequiredMarketInfo() {
		return mRequiredMarketInfo;
	}

	/**
	 * Reverse lookup of getMarketCode. Any unknown code, such as 0, falls back to GOOGLE instead
	 * of failing.
	 */
	static public Market ValueOf(int market) {
		switch(market) {
			case 1 :
				return GOOGLE;
			case 2:
			case 5:
				return ONESTORE;
			case 21:
				return MYCARD;
			case 25:
				return ALIPAY;
			case 27:
				return AMAZON;
			case 33:
				return PG_JOYPLE;
			case 39:
				return FACEBOOK_CLOUD;
			default :
				return GOOGLE;
		}
	}

}
