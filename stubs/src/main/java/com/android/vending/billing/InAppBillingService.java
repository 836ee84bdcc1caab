/*
 * Stand-in for the Play Store side of the in-app billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). Nothing is sold: billing is supported,
 * the buy intent opens BuyActivity, which answers that the user cancelled, and nothing is owned.
 * Only test code in this package may set the cashier hook; then BuyActivity answers with the
 * purchase the hook makes and signs, and it is listed as owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InAppBillingService extends Service {

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Makes the purchase record (INAPP_PURCHASE_DATA) and signs it; set only by tests. */
    interface Cashier {
        String purchase(String packageName, String sku, String type, String developerPayload);

        String sign(String purchaseData);
    }

    /** Null: nobody pays. */
    static Cashier cashier;

    /** Purchases bought and not yet consumed. */
    static final List<Owned> owned = new CopyOnWriteArrayList<>();

    static final class Owned {
        final String sku;
        final String type;
        final String data;
        final String signature;
        final String token;

        Owned(String sku, String type, String data, String signature) {
            this.sku = sku;
            this.type = type;
            this.data = data;
            this.signature = signature;
            String t;
            try {
                t = new JSONObject(data).optString("purchaseToken");
            } catch (Exception e) {
                t = "";
            }
            this.token = t;
        }
    }

    private static int buyRequests = 0;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // Every id asked for gets a detail holding only productId and type, with no price or
            // title. The Play Store leaves out unknown products and gives prices.
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
            if (skus != null) {
                for (String sku : skus) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putStringArrayList(DETAILS_LIST, details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent buy = new Intent(InAppBillingService.this, BuyActivity.class)
                    .putExtra(BuyActivity.EXTRA_PACKAGE, packageName)
                    .putExtra(BuyActivity.EXTRA_SKU, sku)
                    .putExtra(BuyActivity.EXTRA_TYPE, type)
                    .putExtra(BuyActivity.EXTRA_PAYLOAD, developerPayload);
            Bundle answer = new Bundle();
            // Always RESULT_OK, even for a product already owned, where the Play Store answers
            // ITEM_ALREADY_OWNED instead.
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(InAppBillingService.this, ++buyRequests, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Ignores packageName and continuationToken. Every owned purchase of the type comes
            // back in one page, whichever app asks, and no INAPP_CONTINUATION_TOKEN is ever given.
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Owned o : owned) {
                if (o.type.equals(type)) {
                    skus.add(o.sku);
                    data.add(o.data);
                    signatures.add(o.signature);
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
            answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
            answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Owned o : owned) {
                if (o.token.equals(purchaseToken) && owned.remove(o)) {
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
