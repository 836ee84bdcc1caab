/*
 * Stand-in for the old T store IAP plug-in, under the names the calling code uses: a_2.a(Context,
 * mode) gets the plug-in, a(appId, productId, productName, tid, bpInfo, callback) sends a payment
 * request, a_2.a is the request callback and c the response. No store is reached: a request
 * without an app id or product id is refused (req.resmsg names the validation failure); an
 * accepted one gets a req.id and opens PaymentActivity, the payment screen, which answers the
 * callback. Without the test-only cashier hook the user cancels (error code -101); with it, the
 * response is the one the hook makes.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {

    /** The request callback: a response, or (request id, error code, message). */
    public interface a {
        void a(c response);

        void a(String reqId, String errorCode, String errorMsg);
    }

    /** Makes the response JSON text of a paid request; set only by tests. */
    interface Cashier {
        String pay(String appId, String productId, String productName, String tid, String bpInfo);
    }

    /** Null: nobody pays. */
    static Cashier cashier;

    /** Requests whose payment screen has not answered yet, by request id. */
    static final Map<String, a> pending = new ConcurrentHashMap<>();

    private static int requests = 0;

    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context context, String mode) {
        return new a_2(context);
    }

    public Bundle a(String appId, String productId, String productName, String tid, String bpInfo, a callback) {
        Bundle answer = new Bundle();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(productId)) {
            answer.putString("req.resmsg", "Validation failed: an app id and a product id are required");
            return answer;
        }
        String reqId;
        synchronized (a_2.class) {
            reqId = "req_" + (++requests);
        }
        pending.put(reqId, callback);
        Intent screen = new Intent(context, PaymentActivity.class)
                .putExtra(PaymentActivity.EXTRA_REQ_ID, reqId)
                .putExtra(PaymentActivity.EXTRA_APP_ID, appId)
                .putExtra(PaymentActivity.EXTRA_PRODUCT_ID, productId)
                .putExtra(PaymentActivity.EXTRA_PRODUCT_NAME, productName)
                .putExtra(PaymentActivity.EXTRA_TID, tid)
                .putExtra(PaymentActivity.EXTRA_BP_INFO, bpInfo);
        if (!(context instanceof Activity)) {
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(screen);
        answer.putString("req.id", reqId);
        answer.putString("req.resmsg", "Request accepted");
        return answer;
    }
}
