/*
 * Stand-in for the Play Store's purchase screen that the in-app billing buy intent opens. It shows
 * nothing and finishes at once: without the test-only cashier hook the user has cancelled
 * (RESULT_CANCELED, RESPONSE_CODE 1); with it, the hook's signed purchase is returned (RESULT_OK,
 * RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) and is owned from then on.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String sku = request.getStringExtra(EXTRA_SKU);
        String type = request.getStringExtra(EXTRA_TYPE);
        InAppBillingService.Cashier c = InAppBillingService.cashier;
        String data = c == null ? null
                : c.purchase(request.getStringExtra(EXTRA_PACKAGE), sku, type, request.getStringExtra(EXTRA_PAYLOAD));
        Intent result = new Intent();
        if (data == null) {
            setResult(RESULT_CANCELED, result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED));
        } else {
            String signature = c.sign(data);
            InAppBillingService.owned.add(new InAppBillingService.Owned(sku, type, data, signature));
            setResult(RESULT_OK, result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK)
                    .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, data)
                    .putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, signature));
        }
        finish();
    }
}
