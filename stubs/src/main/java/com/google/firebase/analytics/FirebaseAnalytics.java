// Stand-in for the Firebase class com.google.firebase.analytics.FirebaseAnalytics, written for this
// project. Instead of sending events to Firebase it records them, in order, in LOGGED_EVENTS (event
// name and a copy of the parameters), which tests read and clear. Nothing reaches a network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    public static final List<Map.Entry<String, Bundle>> LOGGED_EVENTS =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Bundle>>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        LOGGED_EVENTS.add(new AbstractMap.SimpleImmutableEntry<String, Bundle>(name, copy));
    }
}
