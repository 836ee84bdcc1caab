/*
 * Chooses a Google Play billing implementation and forwards payment calls to it through one lazily
 * created shared manager. init probes the classpath to build the provider, then initializes it
 * with the context. purchase, checkOrder and onActivityResult pass work to that provider, and do
 * nothing or return false until init has run with a non-null context. checkOrder also needs a
 * non-empty product id string and order checking switched on.
 */
package com.welvaren.kr.pay.google;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.welvaren.tstore.SdkLog;
import com.welvaren.open.entry.SsjjProduct;

public class GooglePayManager {

    private static GooglePayManager instance = null;
    private BaseGooglePay billingProvider;
    private boolean orderCheckEnabled = false;

    public static GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }

        return instance;
    }

    /**
     * Picks the billing implementation based on which Google billing classes are on the classpath.
     */
    private BaseGooglePay createBillingProvider() {

        BaseGooglePay billing;
        try {
            Class.forName("com.android.billingclient.api.BillingClient");
            Log.i("SsjjGoogle", "Google Play New Billing 3.0");
            billing = new BillingClientProvider();
        } catch (ClassNotFoundException e) {
            // Falls back to the legacy wallet implementation whether or not the older service
            // interface is found.
            try {
                Class.forName("com.android.vending.billing.IInAppBillingService");
                Log.i("SsjjGoogle", "Google Play Billing 1.0");
                billing = new GoogleWalletPay();
            } catch (ClassNotFoundException ignored) {
                Log.i("SsjjGoogle", "Google Play Billing 1.0");
                billing = new GoogleWalletPay();
            }
        }
        return billing;
    }

    public void init(Context context) {
        if (context != null) {
            // Each init call with a context replaces any earlier provider with a newly created
            // one.
            this.billingProvider = createBillingProvider();
            this.billingProvider.init(context);
        }
    }

    public void purchase(Context context, SsjjProduct product) {

        if (billingProvider != null) {
            billingProvider.pay(context, product);
        }
    }

    public void checkOrder(Context context, String productIds) {
        SdkLog.logInfo("begin chcek GP order");
        // Order checking is off by default, so without setOrderCheckEnabled(true) this only logs.
        if (!TextUtils.isEmpty(productIds) && this.billingProvider != null && this.orderCheckEnabled) {
            this.billingProvider.setup(context, productIds);
        }
    }

    public void setOrderCheckEnabled(boolean enabled) {
        this.orderCheckEnabled = enabled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no provider exists yet, leaving the result to the caller.
        return this.billingProvider != null ? this.billingProvider.onActivityResult(requestCode, resultCode, data) : false;
    }

}
