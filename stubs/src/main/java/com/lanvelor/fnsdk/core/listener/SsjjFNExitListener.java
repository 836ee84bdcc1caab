package com.lanvelor.fnsdk.core.listener;

/**
 * Stand-in for the FN host framework class SsjjFNExitListener, written for this project.
 */
public interface SsjjFNExitListener {
    void onCompleted();
}
