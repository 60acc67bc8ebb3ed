/*
 * Forwards Android activity lifecycle events from the game to the Joyple activity helper and to
 * the billing module, through one lazily created shared instance. The result and permission
 * callbacks pass the activity stored in JoypleConfig.UEGameActivity, so that field must be set
 * before they arrive. onResume instead forwards the activity it is given.
 */
package com.galvano.platform.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.common.core.JoypleActivityHelper;

public class UE4JoypleActivityLifeCycle {

    /**
     * Holder idiom: the instance is created the first time GetInstance runs, and class loading
     * makes that creation happen once even across threads.
     */
    private static final class UE4JoypleActivityLifeCycleHolder {
        public static final UE4JoypleActivityLifeCycle INSTANCE = new UE4JoypleActivityLifeCycle();
    }

    public static UE4JoypleActivityLifeCycle GetInstance() {
        return UE4JoypleActivityLifeCycleHolder.INSTANCE;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 결제 모듈이 처리하지 않은 결과만 Joyple 헬퍼로 넘긴다.
        if (!JoypleBillingImpl.GetInstance().handleActivityResult(requestCode, resultCode, data)) {
            JoypleActivityHelper.getInstance().onActivityResult(JoypleConfig.UEGameActivity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult){
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(JoypleConfig.UEGameActivity, requestCode, permissions, grantResult);
    }

    /**
     * The helper is resumed before billing, and onPause keeps the same order.
     */
    public void onResume(Activity activity) {
        JoypleActivityHelper.getInstance().onResume(activity);
        JoypleBillingImpl.GetInstance().onResume();
    }

    public void onPause() {
        JoypleActivityHelper.getInstance().onPause();
        JoypleBillingImpl.GetInstance().onPause();
    }

    /**
     * Only the helper is told about destroy; billing gets no call here.
     */
    public void onDestroy(){
        JoypleActivityHelper.getInstance().onDestroy();
    }
}
