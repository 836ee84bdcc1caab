/*
 * Purchase outcome callback; only the failure case passes the item id.
 */
package com.welvaren.open.callback;

public interface SsjjPurchaseCallBack {

    void onPurchaseSuccess();

    void onPurchaseCancel();

    void onPurchaseFailure(String itemId);

}
