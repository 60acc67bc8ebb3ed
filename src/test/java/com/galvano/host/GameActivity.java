/*
 * Relays the activity's lifecycle callbacks, activity results and permission results to the
 * UE4JoypleActivityLifeCycle singleton. Each override calls the Activity superclass first, then
 * forwards the same arguments.
 */
package com.galvano.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.ue4.UE4JoypleActivityLifeCycle;

/**
 * The game's activity as the UE4 engine's GameActivity runs it: lifecycle, activity results and
 * permission results go on to the SDK.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UE4JoypleActivityLifeCycle.GetInstance().onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UE4JoypleActivityLifeCycle.GetInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UE4JoypleActivityLifeCycle.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only onResume passes the activity itself; the other forwarded calls receive just the
        // callback's arguments.
        UE4JoypleActivityLifeCycle.GetInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UE4JoypleActivityLifeCycle.GetInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs before the SDK is told, so the activity is already torn down when
        // the SDK handles the call.
        super.onDestroy();
        UE4JoypleActivityLifeCycle.GetInstance().onDestroy();
    }
}
