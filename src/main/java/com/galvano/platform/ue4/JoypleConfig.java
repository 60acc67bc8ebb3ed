package com.galvano.platform.ue4;

import android.app.Activity;

/**
 * JoypleConfig UE4 게임 Activity를 저장해 둔다.
 *
 */
public class JoypleConfig {

    /**
     * Null until assigned; lifecycle forwarding and billing calls pass this activity as is.
     */
    public static Activity UEGameActivity;  // UE4 게임 액티비티

}
