// Stand-in for the AppsFlyer SDK class com.appsflyer.AppsFlyerLib, written for this project. Instead
// of reporting to AppsFlyer: the AppsFlyer id is made once per installation (a random id kept in
// SharedPreferences); events are recorded, in order, in TRACKED_EVENTS (name and a copy of the
// values), which tests read and clear; startTracking tells the conversion listener given to init,
// on the main thread, of an organic install: "is_first_launch" true and the "install_time" on the
// first start of the installation, false and the same time on later starts. Nothing reaches a
// network.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AppsFlyerLib {
    public static final List<Map.Entry<String, Map<String, Object>>> TRACKED_EVENTS =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());

    private static final String PREFS = "appsflyer_stand_in";
    private static final String KEY_UID = "af_uid";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile AppsFlyerConversionListener conversionListener;
    private volatile String customerUserId;
    private volatile int minTimeBetweenSessions;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void startTracking(Context context) {
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installTime = prefs.getString(KEY_INSTALL_TIME, null);
        boolean firstLaunch = installTime == null;
        if (firstLaunch) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            installTime = format.format(new Date());
            prefs.edit().putString(KEY_INSTALL_TIME, installTime).commit();
        }
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        data.put("install_time", installTime);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataSuccess(data);
            }
        });
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> copy = eventValues == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(eventValues);
        TRACKED_EVENTS.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName, copy));
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public void setMinTimeBetweenSessions(int seconds) {
        minTimeBetweenSessions = seconds;
    }

    public int getMinTimeBetweenSessions() {
        return minTimeBetweenSessions;
    }
}
