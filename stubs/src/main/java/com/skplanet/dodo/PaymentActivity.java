/*
 * Stand-in for the old T store plug-in's payment screen. It shows nothing, answers the request's
 * callback and finishes: without the test-only cashier hook the user cancels (error code -101);
 * with it, the callback gets the response the hook makes.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    static final String EXTRA_REQ_ID = "req.id";
    static final String EXTRA_APP_ID = "appId";
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PRODUCT_NAME = "productName";
    static final String EXTRA_TID = "tid";
    static final String EXTRA_BP_INFO = "bpInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String reqId = request.getStringExtra(EXTRA_REQ_ID);
        a_2.a callback = reqId == null ? null : a_2.pending.remove(reqId);
        if (callback != null) {
            a_2.Cashier cashier = a_2.cashier;
            String response = cashier == null ? null : cashier.pay(request.getStringExtra(EXTRA_APP_ID),
                    request.getStringExtra(EXTRA_PRODUCT_ID), request.getStringExtra(EXTRA_PRODUCT_NAME),
                    request.getStringExtra(EXTRA_TID), request.getStringExtra(EXTRA_BP_INFO));
            if (response == null) {
                callback.a(reqId, "-101", "The user cancelled the payment");
            } else {
                callback.a(new c(response));
            }
        }
        finish();
    }
}
