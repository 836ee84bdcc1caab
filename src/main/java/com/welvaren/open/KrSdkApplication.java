/*
 * Application subclass that starts AppsFlyer tracking when the app process is created.
 */
package com.welvaren.open;

import android.app.Application;

import com.welvaren.kr.analytics.AppsFlyerTracker;

public class KrSdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerTracker.init(this);
    }
}
