/*
 * Stand-in for the Samsung IAP SDK's PurchaseVo: a purchase's JSON record (keys itemId, paymentId,
 * purchaseId, passThroughParam, consumable), read field by field.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
    private final String json;
    private final JSONObject fields;

    public PurchaseVo(String json) throws JSONException {
        this.json = json;
        this.fields = new JSONObject(json);
    }

    public String getItemId() {
        return fields.optString("itemId");
    }

    public String getPaymentId() {
        return fields.optString("paymentId");
    }

    public String getPurchaseId() {
        return fields.optString("purchaseId");
    }

    public String getPassThroughParam() {
        return fields.optString("passThroughParam");
    }

    public boolean getIsConsumable() {
        return fields.optBoolean("consumable");
    }

    public String dump() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
