// Stand-in for the Facebook SDK class com.facebook.appevents.AppEventsLogger, written for this
// project. Instead of sending app events to Facebook it records them, in order, in LOGGED_EVENTS
// (event name and a copy of the parameters; a purchase as PURCHASE_EVENT with PARAM_AMOUNT and
// PARAM_CURRENCY added), and counts deactivateApp calls (the app was paused) in DEACTIVATIONS.
// Tests read and clear both. Nothing reaches a network.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppEventsLogger {
    public static final String PURCHASE_EVENT = "fb_mobile_purchase";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "fb_currency";

    public static final List<Map.Entry<String, Bundle>> LOGGED_EVENTS =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Bundle>>());
    public static final AtomicInteger DEACTIVATIONS = new AtomicInteger();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void deactivateApp(Context context) {
        DEACTIVATIONS.incrementAndGet();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Bundle copy = parameters == null ? new Bundle() : new Bundle(parameters);
        LOGGED_EVENTS.add(new AbstractMap.SimpleImmutableEntry<String, Bundle>(eventName, copy));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle copy = parameters == null ? new Bundle() : new Bundle(parameters);
        copy.putString(PARAM_AMOUNT, purchaseAmount.toPlainString());
        copy.putString(PARAM_CURRENCY, currency.getCurrencyCode());
        LOGGED_EVENTS.add(new AbstractMap.SimpleImmutableEntry<String, Bundle>(PURCHASE_EVENT, copy));
    }
}
