package com.samsung.android.sdk.iap.lib.helper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvaren.testing.TestSdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test side of the Samsung IAP stand-in: the user pays for consumable items, and the payment screen answers. */
public final class GalaxyCashier {

    private static int orders = 0;

    private GalaxyCashier() {
    }

    public static void pays() {
        IapHelper.cashier = (itemId, passThroughParam) -> {
            try {
                orders++;
                return new JSONObject().put("itemId", itemId).put("paymentId", "PAY" + orders)
                        .put("purchaseId", "PUR" + orders).put("passThroughParam", passThroughParam)
                        .put("consumable", true).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static int owned() {
        return IapHelper.owned.size();
    }

    public static void reset() {
        IapHelper.cashier = null;
        IapHelper.owned.clear();
        IapHelper.pending.clear();
    }

    /** The payment screen the SDK opened, not yet shown (taken off every list of started activities). */
    public static Intent startedScreen() {
        TestSdk.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return screen;
    }

    /** Shows the payment screen, which answers the payment. */
    public static void answer(Intent screen) {
        Robolectric.buildActivity(PaymentActivity.class, screen).create();
    }
}
