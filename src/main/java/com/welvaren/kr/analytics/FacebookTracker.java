/*
 * Wraps one Facebook AppEventsLogger behind static methods that map each game event to a Facebook
 * event name and a Bundle of parameters. init creates the logger, and EventLogger.initThirdSdks
 * calls it. Every track method checks isReady and does nothing until init has run. Purchases take
 * their currency from EventLogger.getCurrency.
 */
package com.welvaren.kr.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.welvaren.tstore.SdkLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookTracker {
    private static AppEventsLogger logger;
    /**
     * Set once the logger exists; init checks it, so later calls keep the first logger.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(Context context) {
        if (!initialized.get()) {
            SdkLog.logInfo("初始化facebook sdk " + initialized.get());
            logger = AppEventsLogger.newLogger(context);
            initialized.set(true);
        }
    }

    /**
     * Both the flag and a non-null logger are required before any event is sent.
     */
    private static boolean isReady() {
        return initialized.get() && logger != null;
    }

    public static void trackInstall() {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("own_Install", "");
            logger.logEvent("own_Install", values);
        }
    }

    public static void trackRegistration(String userId) {
        if (isReady()) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_uid", userId);
            logger.logEvent("fb_mobile_complete_registration", parameters);
        }
    }

    public static void trackLogin() {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("Login", "");
            logger.logEvent("Login", values);
        }
    }

    /**
     * fb_num_items is always 1, and fb_order_id is added only for a non-empty order id.
     */
    public static void trackPurchase(String contentId, String orderId, double amount) {
        if (isReady()) {
            Bundle parameters = new Bundle();
            parameters.putInt("fb_num_items", 1);
            parameters.putString("fb_content_id", contentId);
            if (!TextUtils.isEmpty(orderId)) {
                parameters.putString("fb_order_id", orderId);
            }
            // Currency.getInstance throws IllegalArgumentException for an unknown code; when
            // called from EventLogger.logPurchase, that exception is caught there.
            String currencyCode = Currency.getInstance(EventLogger.getInstance().getCurrency()).getCurrencyCode();
            parameters.putString("fb_currency", currencyCode);
            parameters.putString("fb_pay_time", String.valueOf(System.currentTimeMillis()));
            // Converting through Double.toString keeps the decimal text, so 9.99 becomes
            // BigDecimal "9.99" rather than the long binary expansion of the double.
            BigDecimal amountValue = new BigDecimal(Double.toString(amount));
            logger.logPurchase(amountValue, Currency.getInstance(EventLogger.getInstance().getCurrency()), parameters);
        }
    }

    public static void trackRegisterGame(String userId) {
        if (isReady()) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_uid",  userId);
            logger.logEvent("Register_game", parameters);
        }
    }

    public static void trackCustomEvent(String eventName) {

        if (isReady() && eventName != null) {
            Bundle values = new Bundle();
            values.putString(eventName, "");
            logger.logEvent(eventName, values);
        }
    }

    public static void trackCreateRole(String roleName) {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("fb_rolename", roleName);
            logger.logEvent("Create role", values);
        }
    }

    public static void trackServerSelect(String serverId) {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("fb_serverId", serverId);
            logger.logEvent("Server", values);
        }
    }

    public static void trackRoleLogin(String roleId, String roleName) {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("fb_roleid", roleId);
            values.putString("fb_rolename", roleName);
            logger.logEvent("Login role", values);
        }
    }
    /**
     * Uses the same per-level naming as AppsFlyerTracker, so level "10" gives event
     * "achieve_level10" with parameter {"achieve_level10": "10"}.
     */
    public static void trackRoleLevel(String level) {
        if (isReady()) {
            String event = "achieve_level" + level;
            Bundle values = new Bundle();
            values.putString(event, level);
            logger.logEvent(event, values);
        }
    }
    public static void trackEnterGame() {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("Enter game", "");
            logger.logEvent("Enter game", values);
        }
    }

    public static void trackLaunch() {
        if (isReady()) {
            Bundle values = new Bundle();
            values.putString("Launch", "");
            logger.logEvent("Launch", values);
        }
    }

    public static void trackTutorialCompletion(String content) {
        if (isReady()) {
            Bundle values = new Bundle();
            // Null or empty content is sent as "" so the parameter is always present.
            values.putString("fb_content_id", TextUtils.isEmpty(content) ? "" : content);
            logger.logEvent("fb_mobile_tutorial_completion", values);
        }
    }
}
