/*
 * Stand-in support shared by the sign-in, share and Play Games stand-ins: the plain screen that
 * stands for a vendor's own UI. It shows a title and a text, optionally an account field, and an
 * OK and a Cancel button; the person confirms or cancels (Back cancels too). The result goes back
 * as the activity result, or to the ResultReceiver given in EXTRA_RECEIVER; its extras are the
 * request's, plus EXTRA_ACCOUNT on OK or EXTRA_CANCELLED on cancel.
 */
package com.galvano.stub.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInScreen extends Activity {
    public static final String EXTRA_TITLE = "stand_in_title";
    public static final String EXTRA_TEXT = "stand_in_text";
    /** The account field's first value; without it the screen has no account field. */
    public static final String EXTRA_ACCOUNT = "stand_in_account";
    public static final String EXTRA_OK = "stand_in_ok";
    /** The Cancel button's label; "" leaves the button out. */
    public static final String EXTRA_CANCEL = "stand_in_cancel";
    public static final String EXTRA_RECEIVER = "stand_in_receiver";
    public static final String EXTRA_CANCELLED = "stand_in_cancelled";

    private EditText mAccount;
    private boolean mDone;

    public static Intent intent(Context context, String title, String text, String account) {
        Intent intent = new Intent(context, StandInScreen.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text);
        return account == null ? intent : intent.putExtra(EXTRA_ACCOUNT, account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(text("stand_in_title", intent.getStringExtra(EXTRA_TITLE)));
        root.addView(text("stand_in_text", intent.getStringExtra(EXTRA_TEXT)));
        if (intent.hasExtra(EXTRA_ACCOUNT)) {
            mAccount = new EditText(this);
            mAccount.setId(id("stand_in_account"));
            mAccount.setText(intent.getStringExtra(EXTRA_ACCOUNT));
            root.addView(mAccount);
        }
        root.addView(button("stand_in_ok", label(EXTRA_OK, "OK"), true));
        String cancel = label(EXTRA_CANCEL, "Cancel");
        if (!cancel.isEmpty()) {
            root.addView(button("stand_in_cancel", cancel, false));
        }
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        finishWith(false);
    }

    private void finishWith(boolean ok) {
        if (mDone) {
            return;
        }
        mDone = true;
        // The request's own extras go back too, so the vendor code sees what it asked for.
        Intent data = new Intent().putExtras(getIntent());
        data.removeExtra(EXTRA_RECEIVER);
        data.removeExtra(EXTRA_ACCOUNT);
        if (ok) {
            data.putExtra(EXTRA_ACCOUNT, mAccount == null ? "" : mAccount.getText().toString().trim());
        } else {
            data.putExtra(EXTRA_CANCELLED, true);
        }
        int code = ok ? RESULT_OK : RESULT_CANCELED;
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            receiver.send(code, data.getExtras());
        }
        setResult(code, data);
        finish();
    }

    private String label(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return value == null ? fallback : value;
    }

    private TextView text(String idName, String value) {
        TextView view = new TextView(this);
        view.setId(id(idName));
        view.setText(value == null ? "" : value);
        return view;
    }

    private Button button(String idName, String value, final boolean ok) {
        Button view = new Button(this);
        view.setId(id(idName));
        view.setText(value);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(ok);
            }
        });
        return view;
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
