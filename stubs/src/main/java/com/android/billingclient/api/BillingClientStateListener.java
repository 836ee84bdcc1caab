/*
 * Stand-in for the Play Billing Library's BillingClientStateListener: the callback the stand-in
 * BillingClient answers when its (local) connection is set up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
