/*
 * Stand-in for the Play Billing Library's ConsumeResponseListener, answered by the stand-in
 * BillingClient's consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
