package com.welvaren.open.callback;

/**
 * Reports whether a wallet purchase succeeded or failed, passing no details.
 */
public interface SsjjGwalletPurchaseCallBack {

    void onPurchaseSuccess();

    void onPurchaseFailure();
}
