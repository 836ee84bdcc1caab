package com.lanvelor.fnsdk.core.listener;

import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNException;

/**
 * Stand-in for the FN host framework class SsjjFNOrderListener, written for this project.
 */
public interface SsjjFNOrderListener {
    void onCompleted(Bundle values);

    void onException(SsjjFNException e);
}
