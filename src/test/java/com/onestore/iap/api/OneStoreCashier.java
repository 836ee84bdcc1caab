package com.onestore.iap.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test side of the ONE store stand-in: the user pays (purchase records signed with the test's key),
 * or is signed out of the store app; the store's screens answer.
 */
public final class OneStoreCashier {

    private static int orders = 0;

    private OneStoreCashier() {
    }

    public static void pays() {
        PurchaseClient.cashier = new PurchaseClient.Cashier() {
            @Override
            public String purchase(String productId, String productName, String productType, String developerPayload,
                                   String gameUserId) {
                try {
                    return new JSONObject().put("orderId", "ONE." + (++orders)).put("productId", productId)
                            .put("developerPayload", developerPayload).put("gameUserId", gameUserId).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String sign(String purchaseData) {
                return PayKit.sign(purchaseData);
            }
        };
    }

    public static void signOut() {
        PurchaseClient.signedIn = false;
    }

    public static int owned() {
        return PurchaseClient.owned.size();
    }

    public static void reset() {
        PurchaseClient.cashier = null;
        PurchaseClient.signedIn = true;
        PurchaseClient.owned.clear();
    }

    /** Where the game hands its activity results. */
    public interface Relay {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * The store screen the SDK opened answers; its result goes to relay as the game hands it on. storeLosesPurchase: the store then no longer knows
     * what it sold. Answers the request code.
     */
    public static int answerScreen(Activity activity, boolean storeLosesPurchase, Relay relay) {
        TestSdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        if (storeLosesPurchase) {
            PurchaseClient.owned.clear();
        }
        relay.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return started.requestCode;
    }

    /** Clients connected to the store service and not terminated. */
    public static int openClients() {
        return PurchaseClient.open.size();
    }
}
