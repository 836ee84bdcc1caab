/*
 * Holds one in-app product listing parsed from a JSON string. The constructor keeps the raw text
 * and copies five named fields out of it, and toString returns that raw text unchanged.
 */
package com.welvaren.kr.pay.google.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String itemType;
    String json;
    String type;
    String price;
    String title;
    String description;
    String productId;

    /**
     * 定义SkuDetails对象
     * @param jsonSkuDetails
     * @throws JSONException
     */
    public SkuDetails(String itemType,String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        // optString gives an empty string for a missing key, so absent fields never throw; only
        // text that is not a JSON object makes the constructor fail.
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
