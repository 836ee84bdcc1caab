/*
 * Stand-in for the Samsung IAP SDK's OwnedProductVo: an owned purchase, read as PurchaseVo reads it.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;

public class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(String json) throws JSONException {
        super(json);
    }
}
