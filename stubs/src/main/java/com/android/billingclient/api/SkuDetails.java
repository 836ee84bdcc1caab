/*
 * Stand-in for the Play Billing Library's SkuDetails. The stand-in store has no price list, so a
 * product carries only its id; its price is 0 with no currency.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return 0;
    }

    public String getPriceCurrencyCode() {
        return "";
    }
}
