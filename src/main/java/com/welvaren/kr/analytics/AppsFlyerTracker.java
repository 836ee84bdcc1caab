/*
 * Forwards game lifecycle events to the AppsFlyer SDK as trackEvent calls, each with a small map
 * of values. init must run first. It reads the dev key from manifest meta-data, registers a
 * conversion listener, starts tracking and sets the static initialized flag, and the track methods
 * do nothing while that flag is false. When conversion data arrives, the listener sends the launch
 * and install events and asks EventLogger to log its install-day retention events. Launch is sent
 * at most once per process through a static flag, and install at most once per app data through a
 * shared preference.
 */
package com.welvaren.kr.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.welvaren.tstore.AppUtil;
import com.welvaren.util.prefs.PrefsReader;
import com.welvaren.util.prefs.PrefsWriter;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
    /**
     * Static and never persisted, so it starts false in every new process and is set only after a
     * Launch event was handed to the SDK.
     */
    private static boolean launchTracked = false;
    /**
     * 初始化是否成功
     */
    private static boolean initialized = false;

    static void trackOpenGame(Context context) {
        try {
            // The flag is set only after trackEvent returns, so an exception leaves it false and a
            // later conversion callback can try Launch again.
            if (!initialized || launchTracked) { return; }
            Log.i("SsjjAppsFlyer", "AF openGameEvent");
            Map<String, Object> values = new HashMap<>();
            values.put("Launch", "");
            AppsFlyerLib.getInstance().trackEvent(context, "Launch", values);
            launchTracked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void trackSelectServer(Context context, String serverId) {
        // Any exception from the SDK is printed and swallowed, so a tracking failure never reaches
        // the game code that called it.
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "selectServer");
                Map<String, Object> values = new HashMap<>();
                values.put("af_select_sever_id", serverId);
                AppsFlyerLib.getInstance().trackEvent(context, "Server", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Sends role id and role name together as one "Login role" event; roleName is not checked here
     * and may be null.
     */
    static void trackRoleLogin(Context context, String roleId, String roleName) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "roleLogin");
                Map<String, Object> values = new HashMap<>();
                values.put("af_role_id", roleId);
                values.put("af_role_name", roleName);
                AppsFlyerLib.getInstance().trackEvent(context, "Login role", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null for a null context instead of calling the SDK; the id comes from the SDK, not
     * from any state kept in this class.
     */
    public static String getAppsFlyerUid(Context context) {
        if (context != null) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        }
        return null;
    }

    /**
     * Calls the SDK without checking initialized, so it can be used before or after init.
     */
    public static void setCustomerUserId(String customUserId) {
        AppsFlyerLib.getInstance().setCustomerUserId(customUserId);
    }

    /**
     * Returns false and leaves initialized false when meta-data "com.welvaren.af.devkey" is absent;
     * every track method then stays silent. An exception from the SDK calls propagates out of here
     * and also leaves the flag false.
     */
    public static boolean init(final Application appContext) {
        // A null result means the meta-data key is absent, which sends control to the else branch
        // that returns false without touching the SDK.
        String devKey = AppUtil.getMetaData(appContext, "com.welvaren.af.devkey");
        if (devKey != null) {
            AppsFlyerConversionListener conversionDataListener =
                    new AppsFlyerConversionListener() {
                        @Override
                        public void onConversionDataSuccess(Map<String, Object> conversionData) {
                            Log.i("SsjjAppsFlyer", "onConversionDataSuccess: ");
                            // Launch, install and the install-day retention events wait until the
                            // SDK reports conversion data; repeated callbacks resend none of them,
                            // because Launch is guarded by launchTracked, install by a preference
                            // and retention by EventLogger's logOnce flags.
                            trackOpenGame(appContext.getApplicationContext());
                            trackInstall(appContext.getApplicationContext());
                            EventLogger.getInstance().logPreserve(appContext.getApplicationContext());
                            // Attribution entries are only written to the log; nothing here stores
                            // them.
                            for (String attrName : conversionData.keySet()){
                                Log.i("SsjjAppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                            }
                        }

                        @Override
                        public void onConversionDataFail(String errorString) {
                            Log.e("SsjjAppsFlyer", "error getting conversion data: " + errorString);
                        }

                        @Override
                        public void onAppOpenAttribution(Map<String, String> attributionData) {
                            // Attribution for a deep-link app open is only logged and triggers no
                            // tracking events.
                            Log.i("SsjjAppsFlyer", "onAppOpenAttribution: ");
                            for (String attrName : attributionData.keySet()) {
                                Log.i("SsjjAppsFlyer", "attribute: " + attrName + " = " + attributionData.get(attrName));
                            }
                        }

                        @Override
                        public void onAttributionFailure(String errorString) {
                            Log.e("SsjjAppsFlyer", "error onAttributionFailure : " + errorString);
                        }
                    };
            Log.i("sdk", "init appFlyer");
            // The minimum gap between counted sessions, which the SDK takes in seconds, is
            // configured before init and startTracking are called.
            AppsFlyerLib.getInstance().setMinTimeBetweenSessions(180);
            AppsFlyerLib.getInstance().init(devKey, conversionDataListener, appContext.getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(appContext.getApplicationContext());
            // Set last, so the track methods call the SDK only after startTracking has returned.
            initialized = true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * 打印 AF install 事件
     */
    static void trackInstall(Context context) {
        // There is no try/catch here, so an SDK or preference exception reaches the caller, which
        // is the conversion listener.
        if (initialized) {
            // The flag is written only after trackEvent returns, so a failed send is retried on
            // the next conversion callback; clearing app data resends the event.
            if (PrefsReader.getBoolean(context, "sp_third_log", "sp_has_log_install_af", false)) {
                return;
            }
            Map<String, Object> values = new HashMap<>();
            values.put("own_Install", "");
            AppsFlyerLib.getInstance().trackEvent(context, "own_Install", values);
            Log.i("SsjjAppsFlyer", "AF installEvent");
            PrefsWriter.putBoolean(context, "sp_third_log", "sp_has_log_install_af", true);
        }
    }

    static void trackCreateRole(Context context, String roleName) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "createRoleEvent");
                Map<String, Object> values = new HashMap<>();
                values.put("Create role", "");
                values.put("af_create_role_name", roleName);
                AppsFlyerLib.getInstance().trackEvent(context, "Create role", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses eventName both as the event name and as the only map key; unlike most track methods it
     * has no try/catch.
     */
    static void trackKeyValueEvent(Context context, String eventName, String eventValue) {
        if (initialized) {
            Map<String, Object> values = new HashMap<>();
            values.put(eventName, eventValue);
            AppsFlyerLib.getInstance().trackEvent(context, eventName, values);
        }
    }

    static void trackLogin(Context context) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "loginEvent");
                Map<String, Object> values = new HashMap<>();
                values.put("Login", "");
                AppsFlyerLib.getInstance().trackEvent(context, "Login", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a per-level event name, so level "10" becomes event "achieve_level10" with values
     * {"achieve_level10": "10"}. initialized is checked in trackKeyValueEvent, so this log line
     * prints even before init.
     */
    static void trackRoleLevel(Context context, String level) {

        if (level != null) {
            Log.i("SsjjAppsFlyer", "roleLevelLog");
            trackKeyValueEvent(context, "achieve_level" + level, level);
        }
    }

    static void trackRegister(Context context) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "registerEvent 平台维度");
                Map<String, Object> values = new HashMap<>();
                values.put("Register", "");
                AppsFlyerLib.getInstance().trackEvent(context, "Register", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void trackFinishGuide(Context context, String content) {
        if (initialized) {
            Log.i("SsjjAppsFlyer", "finishGuideEvent");
            Map<String, Object> values = new HashMap<>();
            // Null content is replaced by "" so the map never holds a null value.
            values.put("af_tutorial_content", content == null ? "" : content);
            AppsFlyerLib.getInstance().trackEvent(context, "Finish guide", values);
        }
    }
    static void trackRegisterGame(Context context) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "registerGameEvent 游戏维度");
                Map<String, Object> values = new HashMap<>();
                values.put("Register_game", "");
                AppsFlyerLib.getInstance().trackEvent(context, "Register_game", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, eventName "preserve_1" is sent with values {"preserve_1": ""}; the EventLogger
     * callers reject a null name before reaching this.
     */
    static void trackNamedEvent(Context context, String eventName) {
        if (initialized) {
            Log.i("SsjjAppsFlyer", "AFEventLog:" + eventName);
            Map<String, Object> values = new HashMap<>();
            values.put(eventName, "");
            AppsFlyerLib.getInstance().trackEvent(context, eventName, values);
        }
    }

    static void trackEnterGame(Context context) {
        try {
            if (initialized) {
                Log.i("SsjjAppsFlyer", "enterGame");
                Map<String, Object> values = new HashMap<>();
                values.put("Enter game", "");
                AppsFlyerLib.getInstance().trackEvent(context, "Enter game", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
