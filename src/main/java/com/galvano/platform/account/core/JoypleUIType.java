/*
 * Names the account UI screens the login flow can open, each tied to a fixed int code from 0 to 4,
 * with lookups in both directions.
 */
package com.galvano.platform.account.core;

public enum JoypleUIType{
    /** 자동 로그인 */
    AUTO_LOGIN(0),
    /** 로그인 UI */
    LOGIN_UI(1),
    /** 계정 전환 UI */
    SWITCH_ACCOUNT_UI(2),
    /** 계정 설정 UI */
    ACCOUNT_SETTING_UI(3),
    /** 계정 연동 UI */
    GUEST_ACCOUNT_LINK_UI(4);

    private int mLoginViewType;

    JoypleUIType(final int type){
        mLoginViewType = type;
    }

    public int getLoginUIType(){
        return mLoginViewType;
    }

    /**
     * Overloads the enum's built-in valueOf(String). Any code outside 0 to 4 falls back to
     * LOGIN_UI: for example, valueOf(7) returns LOGIN_UI.
     */
    public static JoypleUIType valueOf(final int type){
        switch (type){
            case 0: { return AUTO_LOGIN;}
            case 1: { return LOGIN_UI;}
            case 2: { return SWITCH_ACCOUNT_UI;}
            case 3: { return ACCOUNT_SETTING_UI;}
            case 4: { return GUEST_ACCOUNT_LINK_UI;}
            default: { return LOGIN_UI;}
        }
    }
}
