package com.lanvelor.fnsdk.core.listener;

/**
 * Stand-in for the FN host framework class SsjjFNExitDialogListener, written for this project.
 */
public interface SsjjFNExitDialogListener {
    void onExit();

    void onCancel();
}
