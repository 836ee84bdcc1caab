/*
 * Stand-in for the ONE store app's purchase and login screens, opened for result by the stand-in
 * PurchaseClient. It shows nothing and finishes at once. Login succeeds and signs the user in
 * (RESULT_OK, result code 0).
 * A purchase, without the test-only cashier hook, is cancelled by the user (RESULT_CANCELED, result
 * code 1); with it, the hook's signed purchase is returned (RESULT_OK, code 0, purchase data and
 * signature) and is owned from then on.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class PurchaseActivity extends Activity {

    static final String EXTRA_REQUEST = "request";
    static final String REQUEST_PURCHASE = "purchase";
    static final String REQUEST_LOGIN = "login";
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PRODUCT_NAME = "productName";
    static final String EXTRA_PRODUCT_TYPE = "productType";
    static final String EXTRA_PAYLOAD = "developerPayload";
    static final String EXTRA_GAME_USER_ID = "gameUserId";
    static final String EXTRA_RESULT = "result";
    static final String EXTRA_PURCHASE_DATA = "purchaseData";
    static final String EXTRA_SIGNATURE = "signature";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (REQUEST_LOGIN.equals(request.getStringExtra(EXTRA_REQUEST))) {
            PurchaseClient.signedIn = true;
            setResult(RESULT_OK, result.putExtra(EXTRA_RESULT, IapResult.RESULT_OK.getCode()));
            finish();
            return;
        }
        PurchaseClient.Cashier c = PurchaseClient.cashier;
        String data = c == null ? null : c.purchase(request.getStringExtra(EXTRA_PRODUCT_ID),
                request.getStringExtra(EXTRA_PRODUCT_NAME), request.getStringExtra(EXTRA_PRODUCT_TYPE),
                request.getStringExtra(EXTRA_PAYLOAD), request.getStringExtra(EXTRA_GAME_USER_ID));
        if (data == null) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_RESULT, IapResult.RESULT_USER_CANCELED.getCode()));
        } else {
            String signature = c.sign(data);
            try {
                PurchaseClient.owned.add(new PurchaseData(data, signature));
            } catch (JSONException e) {
                throw new IllegalStateException("The cashier's purchase data is not JSON", e);
            }
            setResult(RESULT_OK, result.putExtra(EXTRA_RESULT, IapResult.RESULT_OK.getCode())
                    .putExtra(EXTRA_PURCHASE_DATA, data)
                    .putExtra(EXTRA_SIGNATURE, signature));
        }
        finish();
    }
}
