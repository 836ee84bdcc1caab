package com.skplanet.dodo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvaren.testing.TestSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test side of the old T store plug-in stand-in: the user pays, and the payment screen answers. */
public final class TStoreCashier {

    private static int orders = 0;

    private TStoreCashier() {
    }

    /** The user pays: the response carries the product, a receipt and a transaction id. */
    public static void pays() {
        a_2.cashier = (appId, productId, productName, tid, bpInfo) -> {
            try {
                orders++;
                JSONObject result = new JSONObject().put("code", "0000").put("message", "ok")
                        .put("product", new JSONArray().put(new JSONObject().put("price", 1100).put("name", productId)))
                        .put("receipt", "receipt-" + orders).put("txid", "TX" + orders);
                return new JSONObject().put("result", result).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static void reset() {
        a_2.cashier = null;
        a_2.pending.clear();
    }

    /** Waits for the payment screen the plug-in opened and lets it answer the request. */
    public static void answerScreen(Activity activity) {
        TestSdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(PaymentActivity.class, started).create();
    }
}
