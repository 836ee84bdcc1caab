package com.lanvelor.fnsdk.core.listener;

/**
 * Stand-in for the FN host framework class SsjjFNPayListener, written for this project.
 */
public interface SsjjFNPayListener {
    void onSucceed();

    void onFailed(String msg);

    void onCancel();
}
