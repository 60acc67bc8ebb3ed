/*
 * Stand-in for the Play Billing library's purchase screen (see BillingClient): shows the product and can only
 * be closed, which the client reports as cancelled by the person. No payment can be made here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyBillingActivity extends Activity {
    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        try {
            JSONObject sku = new JSONObject(getIntent().getStringExtra(EXTRA_SKU));
            text.setText(sku.optString("title") + " " + sku.optString("price")
                    + "\nStand-in store: no payment can be made here. Back closes this screen.");
        } catch (JSONException e) {
            text.setText("Stand-in store");
        }
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingClient client = BillingClient.sFlowClient;
        if (client != null) {
            client.flowClosed();
        }
    }
}
