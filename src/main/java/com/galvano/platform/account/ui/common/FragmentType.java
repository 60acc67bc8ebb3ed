package com.galvano.platform.account.ui.common;

/**
 * The screens of JoypleMainActivity. The names double as fragment tags and back stack names.
 * MAIN screens are the roots the activity opens with; LAYER screens are pushed over them (back
 * button shown, menu hidden). Going back from a PASS screen also skips the screen below it.
 */
public enum FragmentType {
    JOYPLE_LOGIN(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_ACCOUNT_SETTING(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_GUEST_ACCOUNT_LINK_UI(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_REGISTER(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_ENROLL(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_FIND_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_FIND_PASSWROD_FINISHED(MenuType.LAYER, BackType.PASS),
    JOYPLE_DELETE_ACCOUNT(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_CHANGE_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_CHANGE_PASSWORD_CONFIRM(MenuType.LAYER, BackType.PASS);

    public enum MenuType {
        MAIN, LAYER
    }

    public enum BackType {
        NORMAL, PASS
    }

    private final MenuType mMenuType;
    private final BackType mBackType;

    FragmentType(MenuType menuType, BackType backType) {
        mMenuType = menuType;
        mBackType = backType;
    }

    public MenuType getMenuType() {
        return mMenuType;
    }

    public BackType getBackType() {
        return mBackType;
    }
}
