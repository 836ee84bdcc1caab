package com.android.billingclient.api;

import com.welvaren.testing.PayKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test side of the Play Billing stand-in: the user pays (purchases signed with the test's key), or
 * a purchase is already owned from an earlier session.
 */
public final class PlayCashier {

    private static int orders = 0;

    private PlayCashier() {
    }

    /** The user pays for what is asked; withOrderId false: a promo-code or pre-registration item. */
    public static void pays(final boolean withOrderId) {
        BillingClient.cashier = (sku, accountId, profileId) -> purchase(sku, withOrderId ? "GPA." + (++orders) : null,
                accountId, profileId, null, false);
    }

    /** Nobody pays (the stand-in's default) and nothing is owned. */
    public static void reset() {
        BillingClient.cashier = null;
        BillingClient.owned.clear();
    }

    public static int owned() {
        return BillingClient.owned.size();
    }

    /** A purchase left unconsumed earlier; otherKey: signed with a key the SDK doesn't know. */
    public static void own(String sku, String orderId, String accountId, String profileId, String payload, boolean otherKey) {
        BillingClient.owned.add(purchase(sku, orderId, accountId, profileId, payload, otherKey));
    }

    private static Purchase purchase(String sku, String orderId, String accountId, String profileId, String payload,
                                     boolean otherKey) {
        try {
            JSONObject json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + (++orders))
                    .put("purchaseState", 0).put("orderId", orderId).put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId).put("developerPayload", payload);
            String data = json.toString();
            return new Purchase(data, PayKit.sign(data, otherKey));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
