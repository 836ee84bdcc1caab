/*
 * Stand-in for the Play Billing Library's PurchasesUpdatedListener, which hears the outcome of
 * the stand-in BillingClient's purchase flows.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
