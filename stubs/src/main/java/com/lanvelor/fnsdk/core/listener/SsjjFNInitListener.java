package com.lanvelor.fnsdk.core.listener;

/**
 * Stand-in for the FN host framework class SsjjFNInitListener, written for this project.
 */
public interface SsjjFNInitListener {
    void onSucceed();

    void onFailed(String msg);
}
