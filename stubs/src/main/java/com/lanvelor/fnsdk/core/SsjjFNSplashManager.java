package com.lanvelor.fnsdk.core;

import android.app.Activity;

/**
 * Stand-in for the FN host framework class SsjjFNSplashManager, written for this project.
 * There is no splash art here, so showing the splash only logs.
 */
public class SsjjFNSplashManager {

    public static void showSplash(Activity activity) {
        LogUtil.i("showSplash: no splash configured");
    }
}
