package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.welvaren.testing.PayKit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test side of the in-app billing service stand-in: the Play Store's service is bound as on a
 * device, and the user pays (purchase records signed with the test's key).
 */
public final class PlayStoreCashier {

    private static int orders = 0;

    private PlayStoreCashier() {
    }

    /** Makes the stand-in service the one that binding Play's billing action reaches. */
    public static void installService() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    public static void pays() {
        InAppBillingService.cashier = new InAppBillingService.Cashier() {
            @Override
            public String purchase(String packageName, String sku, String type, String developerPayload) {
                try {
                    return new JSONObject().put("orderId", "GPA.iab" + (++orders)).put("packageName", packageName)
                            .put("productId", sku).put("purchaseToken", "iab-token-" + orders)
                            .put("purchaseState", 0).put("developerPayload", developerPayload).toString();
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

    public static void reset() {
        InAppBillingService.cashier = null;
        InAppBillingService.owned.clear();
    }

    public static int owned() {
        return InAppBillingService.owned.size();
    }
}
