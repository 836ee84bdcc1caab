package com.lanvelor.fnsdk.core;

/**
 * Stand-in for the FN host framework class SsjjFNListener, written for this project.
 */
public interface SsjjFNListener {
    void onCallback(int code, String msg, SsjjFNParams params);
}
