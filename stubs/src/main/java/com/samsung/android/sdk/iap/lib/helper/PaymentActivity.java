/*
 * Stand-in for the Samsung IAP SDK's payment screen. It shows nothing, answers the payment's
 * listener and finishes: an item still owned gets ErrorVo code -1002; otherwise, without the
 * test-only cashier hook the user cancels (ErrorVo code 1, no purchase); with it, the listener gets
 * ErrorVo code 0 and the hook's purchase, owned from then on.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;

public class PaymentActivity extends Activity {

    static final String EXTRA_REQ_ID = "requestId";
    static final String EXTRA_ITEM_ID = "itemId";
    static final String EXTRA_PASS_THROUGH = "passThroughParam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String reqId = request.getStringExtra(EXTRA_REQ_ID);
        OnPaymentListener listener = reqId == null ? null : IapHelper.pending.remove(reqId);
        String itemId = request.getStringExtra(EXTRA_ITEM_ID);
        boolean owned = false;
        for (PurchaseVo p : IapHelper.owned) {
            owned |= p.getItemId().equals(itemId);
        }
        if (listener != null && owned) {
            listener.onPayment(new ErrorVo(IapHelper.ERROR_COMMON, "The item is owned and not consumed yet"), null);
        } else if (listener != null) {
            IapHelper.Cashier c = IapHelper.cashier;
            String data = c == null ? null
                    : c.purchase(itemId, request.getStringExtra(EXTRA_PASS_THROUGH));
            if (data == null) {
                listener.onPayment(new ErrorVo(IapHelper.PAYMENT_IS_CANCELED, "The user cancelled the payment"), null);
            } else {
                PurchaseVo bought;
                try {
                    bought = new PurchaseVo(data);
                } catch (JSONException e) {
                    throw new IllegalStateException("The cashier's purchase data is not JSON", e);
                }
                IapHelper.owned.add(bought);
                listener.onPayment(new ErrorVo(IapHelper.ERROR_NONE, ""), bought);
            }
        }
        finish();
    }
}
