/*
 * Builds a dialog from the joyple_realname_dialog layout with a name field and an ID number field.
 * Cancel closes it and fails with -501. OK closes it, sends the values through
 * Joyple.addChineseRealName and, on success, asks checkExistChineseRealName for the registration,
 * whose result goes straight to the caller. A failed add is passed on as it came.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;

/**
 * Asks for the real name and ID number, registers them, and answers with the registration.
 */
class ChineseRealNameDialog {

    static void show(final Activity activity, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Real-name verification");
        dialog.setContentView(JR.layout("joyple_realname_dialog"));
        // Back presses and outside taps do not close it, so the two buttons are the way to close
        // it.
        dialog.setCancelable(false);
        final EditText name = (EditText) dialog.findViewById(JR.id("joyple_realname_name"));
        final EditText idNumber = (EditText) dialog.findViewById(JR.id("joyple_realname_id_number"));
        dialog.findViewById(JR.id("joyple_realname_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onResult(JoypleResult.<JoypleChineseRealNameInfo>GetFailResult(-501, "USER_CANCELED"));
            }
        });
        dialog.findViewById(JR.id("joyple_realname_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Both fields are sent as typed, empty ones included; nothing is checked here.
                Joyple.getInstance().addChineseRealName(activity, name.getText().toString(), idNumber.getText().toString(), new IJoypleResultCallback<String>() {
                    @Override
                    public void onResult(JoypleResult<String> result) {
                        if (!result.isSuccess()) {
                            // Passes on the add step's failure through GetFailResult(result).
                            callback.onResult(JoypleResult.<JoypleChineseRealNameInfo>GetFailResult(result));
                            return;
                        }
                        // The add answer's value is dropped; the caller gets the check's result
                        // instead.
                        Joyple.getInstance().checkExistChineseRealName(activity, callback);
                    }
                });
            }
        });
        dialog.show();
    }
}
