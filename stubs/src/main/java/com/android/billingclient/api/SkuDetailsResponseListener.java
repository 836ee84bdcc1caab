/*
 * Stand-in for the Play Billing Library's SkuDetailsResponseListener, answered by the stand-in
 * BillingClient's querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
