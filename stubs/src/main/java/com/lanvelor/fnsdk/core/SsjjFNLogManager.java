package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the FN host framework class SsjjFNLogManager, written for this project.
 * The host's own event log is kept in memory: each call is recorded as "name(arg, arg, ...)" in
 * getEvents() and written to Log. getOrderId answers at once, on the caller's thread, with an
 * order id made from its inputs.
 */
public class SsjjFNLogManager {
    private static final String TAG = "FNLog";
    private static final SsjjFNLogManager sInstance = new SsjjFNLogManager();

    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private int mOrderCount = 0;

    public static SsjjFNLogManager getInstance() {
        return sInstance;
    }

    /**
     * The recorded events, oldest first (the live list).
     */
    public List<String> getEvents() {
        return mEvents;
    }

    private void record(String name, String... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i]);
        }
        String event = sb.append(')').toString();
        mEvents.add(event);
        Log.i(TAG, event);
    }

    public void logAppOpen(Context context) {
        record("logAppOpen", context.getPackageName());
    }

    public void logBeforeLogin() {
        record("logBeforeLogin");
    }

    public void logLoginFinish(String uid) {
        record("logLoginFinish", uid);
    }

    public void logSelectServer(String roleLevel, String uid, String roleName, String serverId) {
        record("logSelectServer", roleLevel, uid, roleName, serverId);
    }

    public void logCreateRole(String roleName, String uid, String serverId) {
        record("logCreateRole", roleName, uid, serverId);
    }

    public void logRoleLevel(String roleLevel, String uid, String serverId) {
        record("logRoleLevel", roleLevel, uid, serverId);
    }

    /**
     * Answers through listener.onCompleted before returning, with Bundle{"orderId"}:
     * uid_serverId_time_counter.
     */
    public void getOrderId(String uid, String serverId, String price, String callbackInfo, SsjjFNOrderListener listener) {
        record("getOrderId", uid, serverId, price, callbackInfo);
        int count;
        synchronized (this) {
            count = ++mOrderCount;
        }
        Bundle values = new Bundle();
        values.putString("orderId", uid + "_" + serverId + "_" + System.currentTimeMillis() + "_" + count);
        if (listener != null) {
            listener.onCompleted(values);
        }
    }
}
