/*
 * Callback reporting whether wallet initialisation succeeded or failed, without details.
 */
package com.welvaren.open.callback;

public interface SsjjGwalletInitCallBack {

    void onInitSuccess();

    void onInitFailure();

}
