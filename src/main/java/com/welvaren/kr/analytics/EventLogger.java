/*
 * Fans each game event out to AppsFlyer, to Facebook through FacebookTracker and to Firebase
 * through FirebaseAnalyticsHelper. It keeps the one-time and retention bookkeeping as flags and
 * timestamps in the "sp_third_log" preferences. getInstance returns a lazily created singleton,
 * and init should be called with an Activity: it stores the context, reads currency, big-spend and
 * level-queue settings from manifest meta-data, and starts the Facebook and Firebase SDKs.
 * Retention is counted in whole days two ways: since package install in logPreserve, which the
 * AppsFlyer conversion callback drives, and since a role's first login in logRetention, which each
 * role login drives.
 */
package com.welvaren.kr.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.EventType;
import com.welvaren.tstore.SdkLog;
import com.welvaren.open.Welvaren;
import com.welvaren.open.wrapper.FacebookWrapper;
import com.welvaren.util.CommonUtils;
import com.welvaren.util.prefs.PrefsReader;
import com.welvaren.util.prefs.PrefsWriter;

import java.util.Date;

public class EventLogger {
    /**
     * Created on first use by getInstance and shared by every caller.
     */
    private static EventLogger instance = null;
    /**
     * Holds the Activity given to init; initThirdSdks reads this field, so init assigns it before
     * calling that method.
     */
    private Context context; // 应用的context
    /**
     * Meta-data "com.welvaren.level.log" split on "-", so "5-10-20" becomes ["5", "10", "20"]; it
     * stays null when the key is absent.
     */
    private static String[] roleLevelQueue = null; // 角色升级事件队列，为空的情况下，不打印角色升级事件
    private boolean facebookReady = false;
    private boolean firebaseReady = false;
    /**
     * Static and null until init reads meta-data "com.welvaren.currency"; getCurrency substitutes
     * "USD" while it is null.
     */
    private static String currency = null;

    private static double bigSpendThreshold = 0.0;

    /**
     * The second null check runs inside the class lock, so two threads that both see null cannot
     * each create an instance.
     */
    public static EventLogger getInstance() {
        if (instance == null) {
            synchronized (EventLogger.class) {
                if (instance == null) {
                    instance = new EventLogger();
                }
            }
        }
        return instance;
    }

    /**
     * loadConfig runs before the SDKs start, so the level queue and currency are already set when
     * the first events arrive.
     */
    public void init(Activity activity, Welvaren.payType payType) {
        this.context = activity;
        currency = AppUtil.getMetaData(activity, "com.welvaren.currency");
        loadConfig(activity);
        initThirdSdks(activity, payType);
    }

    private String joinKey(String prefix, String suffix) {
        return prefix + "_" + suffix;
    }
    private String firstLoginKey(String roleId) {
        return "sp_first_log_time_" + roleId;
    }
    private void initThirdSdks(final Activity activity, final Welvaren.payType payType) {
        // The Facebook wrapper and FacebookTracker are initialized whether or not the manifest
        // carries a Facebook app id; only the FacebookSdk call and app-link handling below depend
        // on it.
        FacebookWrapper.getInstance().FBInit(context);
        FacebookTracker.init(this.context);
        try {
            // A NameNotFoundException when looking up this app's own package is caught and
            // printed, and Firebase setup still runs afterwards.
            if (context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("com.facebook.sdk.ApplicationId") != null) {
                FacebookSdk.sdkInitialize(context);
                facebookReady = true;
                SdkLog.logDebug("ssjjSdkLog", "facebook initialized, appid = " + AppUtil.getMetaData(context, "com.facebook.sdk.ApplicationId"));
                Uri targetUrl =
                        AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());
                // When the launching intent carries an app link, its target is logged; otherwise
                // deferred app-link data is requested from Facebook.
                if (targetUrl != null) {
                    SdkLog.logDebug("ssjjSdkLog", "App Link Target URL: " + targetUrl.toString());
                } else {
                    AppLinkData.fetchDeferredAppLinkData(
                            activity,
                            new AppLinkData.CompletionHandler() {
                                @Override
                                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                                }
                            }
                    );

                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Firebase is initialized regardless of the Facebook check, and firebaseReady is set as
        // soon as its init returns.
        FirebaseAnalyticsHelper.getInstance().init(activity);
        firebaseReady = true;
        if (Welvaren.payType.TYPE_PAY_GOOGLE == payType || Welvaren.payType.TYPE_PAY_TSTORE != payType) {

        }
    }

    /**
     * 只记录一次的关键事件
     */
    private void logOnce(Context context, String event, String spField) {
        // The event name and the flag name are separate so a flag can be per role: event
        // "1D_retained" can use flag "1D_retained_r42". The flag is written only after the event
        // is sent to all platforms.
        if (PrefsReader.getBoolean(context, "sp_third_log", spField, false)) {
            Log.i("SdkEventLogger", "已经打过改留存事件");
            return;
        }
        logAllPlatformsEvent(context ,event);
        SdkLog.logInfo("打印留存事件:" + event);
        PrefsWriter.putBoolean(context, "sp_third_log", spField, true);
    }

    private void loadConfig(Context context) {
        loadBigSpendThreshold(context);
        loadRoleLevelQueue(context);
    }

    private void loadBigSpendThreshold(Context context) {
        String purchase = AppUtil.getMetaData(context, "com.welvaren.purchaseRRR");
        Log.i("SdkEventLogger", "purchaseRRR:" + purchase);
        if (!TextUtils.isEmpty(purchase)) {
            try {
                // Keeps the text after the first "_", so "a_99.5" gives 99.5. Without "_", indexOf
                // returns -1 and the whole string is parsed; a non-number is caught and resets the
                // value to 0.
                String amount = purchase.substring(purchase.indexOf("_") + 1, purchase.length());
                Log.i("SdkEventLogger", "amountRRR:" + amount);
                bigSpendThreshold = Double.valueOf(amount);
                Log.i("SdkEventLogger", "配置的大R事件金额为：" + bigSpendThreshold);
            } catch (Exception e) {
                Log.i("SdkEventLogger", "金额转换异常");
                bigSpendThreshold = 0d;
            }
        } else {
            bigSpendThreshold = 0d;
        }
    }

    /**
     * 读取配置表中的角色改等级队列
     */
    private void loadRoleLevelQueue(Context context) {
        // A missing key returns null, which leaves roleLevelQueue unchanged.
        String keyValue = AppUtil.getMetaData(context, "com.welvaren.level.log");
        Log.i("SdkEventLogger", "等级队列为：" + keyValue);
        if (keyValue != null) {
            try {
                roleLevelQueue = keyValue.split("-");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logPreserve(Context context) {
        long installTime = getInstallTime(context);
        Date now = new Date();
        // Whole days by integer division, so an install 30 hours ago gives 108000000 / 86400000 =
        // 1 and matches case 1. Only exact days 1, 3 and 7 fire, so a day with no conversion
        // callback is skipped for good.
        int daysFromInstall = (int) ((now.getTime() - installTime) / 86400000L);
        Log.i("SdkEventLogger", "installTime:" + installTime + ",daysFromInstall:" + daysFromInstall);
        switch (daysFromInstall) {
            case 1 :
                logOnce(context, "preserve_1", "preserve_1");
                break;
            case 3 :
                logOnce(context, "preserve_3", "preserve_3");
                break;
            case 7 :
                logOnce(context, "preserve_7", "preserve_7");
                break;
        }
        // An install time of 0 means the lookup failed; the day count is then very large and
        // matches no case, so the installation event is sent once instead.
        if (installTime == 0) {
            // 安装时间异常
            logOnce(context, EventType.installationEvent, EventType.installationEvent);
        }
    }

    /**
     * 注册
     */
    public void logRegister(Context context, String userId) {
        // A null context skips all three platforms, not only AppsFlyer.
        if (context != null) {
            AppsFlyerTracker.trackRegister(context);
            FacebookTracker.trackRegistration(userId);
            FirebaseAnalyticsHelper.getInstance().logRegister(userId);
            Log.i("SdkEventLogger", "register event");
        }
    }

    public void logOpenGame(Context context) {
        // AppsFlyer is not called here; its Launch event comes from the conversion callback in
        // AppsFlyerTracker.
        FacebookTracker.trackLaunch();
        FirebaseAnalyticsHelper.getInstance().logAppOpen();
        Log.i("SdkEventLogger", "openGameEvent");
    }

    /**
     * Returns 0 on any failure, the value logPreserve treats as an abnormal install time.
     */
    private long getInstallTime(Context context) {
        long firstInstallTime = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (pi != null) {
                firstInstallTime = pi.firstInstallTime;
            }
        } catch (Exception e) {
            SdkLog.logDebug("firstInstallTime()", Log.getStackTraceString(e));
        }
        return firstInstallTime;
    }

    public void logRegisterGame(Context context, String userId) {
        if (context != null) {
            AppsFlyerTracker.trackRegisterGame(context);
            FacebookTracker.trackRegisterGame(userId);
            FirebaseAnalyticsHelper.getInstance().logGameRegister(userId);
            Log.i("SdkEventLogger", "registerGameEvent event");
        }
    }

    public void logLogin(Context context) {
        if (context != null) {
            AppsFlyerTracker.trackLogin(context);
            FacebookTracker.trackLogin();
            FirebaseAnalyticsHelper.getInstance().logLogin();
            Log.i("SdkEventLogger", "login event");
        }
    }

    public void logSelectServer(Context context, String serverId) {
        if (context != null && serverId != null) {
            AppsFlyerTracker.trackSelectServer(context, serverId);
            FacebookTracker.trackServerSelect(serverId);
            FirebaseAnalyticsHelper.getInstance().logServerSelect(serverId);
            Log.i("SdkEventLogger", "selectServer event");
        }
    }

    public boolean isFacebookReady() {
        return facebookReady;
    }

    /**
     * 安装
     */
    public void logInstall(Context context) {
        if (context != null) {
            // Uses its own flag, separate from AppsFlyerTracker's, so the Facebook and Firebase
            // install events are counted once independently of the AppsFlyer one.
            if (PrefsReader.getBoolean(context, "sp_third_log", "sp_has_log_install_third", false)){
                return;
            }
            FacebookTracker.trackInstall();
            FirebaseAnalyticsHelper.getInstance().logInstall();
            Log.i("SdkEventLogger", "install event");
            PrefsWriter.putBoolean(context, "sp_third_log", "sp_has_log_install_third", true);
        }
    }

    public void logCreateRole(Context context, String roleName) {
        if (roleName != null && context != null) {
            AppsFlyerTracker.trackCreateRole(context, roleName);
            FacebookTracker.trackCreateRole(roleName);
            FirebaseAnalyticsHelper.getInstance().logCreateRole(roleName);
            Log.i("SdkEventLogger", "createRoleEvent");
        }
    }

    public boolean isFirebaseReady() {
        return firebaseReady;
    }

    /**
     * 登录
     */
    public void logRoleLogin(Context context, String roleId, String roleName) {
        // roleId is required because it keys the retention preferences; roleName may be null.
        if (roleId != null && context != null) {
            AppsFlyerTracker.trackRoleLogin(context, roleId, roleName);
            FacebookTracker.trackRoleLogin(roleId, roleName);
            FirebaseAnalyticsHelper.getInstance().logRoleLogin(roleId, roleName);
            Log.i("SdkEventLogger", "roleLoginEvent");
            logRetention(context, roleId);
        }
    }

    /**
     * 登录后记录，留存事件
     */
    private void logRetention(Context context, String roleId) {
        // recordFirstLogin runs first, so on a role's first login the read below returns the time
        // just stored and the day count is 0. With first login at T, a login at T+80h gives
        // 288000000 / 86400000 = 3, which sends "3D_retained" once under flag
        // "3D_retained_<roleId>".
        recordFirstLogin(context, roleId);
        long now = CommonUtils.currentTimeMillis();
        long firstLoginTime = PrefsReader.getLong(context, "sp_third_log", firstLoginKey(roleId), 0L);

        int daysFromFirstLogin = (int) ((now - firstLoginTime) / 86400000L);
        Log.i("SdkEventLogger", "登录留存打点");
        Log.i("SdkEventLogger", "roleId:" + roleId + ",firstLoginTime:" + firstLoginTime + ",daysFromInstall:" + daysFromFirstLogin );
        if (daysFromFirstLogin == 1) {
            logOnce(context, "1D_retained", joinKey("1D_retained", roleId));
        } else if (daysFromFirstLogin == 3) {
            logOnce(context, "3D_retained", joinKey("3D_retained", roleId));
        } else if (daysFromFirstLogin == 7) {
            logOnce(context, "7D_retained", joinKey("7D_retained", roleId));
        }
    }

    /**
     * 记录首次登陆时间
     */
    private void recordFirstLogin(Context context, String roleId) {
        String key = firstLoginKey(roleId);
        long firstLoginTime = PrefsReader.getLong(context, "sp_third_log", key, -1L);
        // A missing key reads as -1, and any value below 1, including a stored 0, is treated as
        // unset and overwritten with the current time.
        if (firstLoginTime < 1) {
            long now = CommonUtils.currentTimeMillis();
            PrefsWriter.putLong(context, "sp_third_log", key, now);
            Log.i("SdkEventLogger", "缓存首次角色登陆时间:" + now);
        } else {
            Log.i("SdkEventLogger", "非首次角色登录:");
        }
    }

    /**
     * 进入游戏事件
     */
    public void logEnterGame(Context context) {
        if (context != null) {
            AppsFlyerTracker.trackEnterGame(context);
            FacebookTracker.trackEnterGame();
            FirebaseAnalyticsHelper.getInstance().logEnterGame();
            Log.i("SdkEventLogger", "enterGameEvent");
        }
    }

    public String getCurrency() {
        // FacebookTracker.trackPurchase passes this code to Currency.getInstance, so the meta-data
        // value must be an ISO 4217 code.
        return currency == null ? "USD" : currency;
    }

    public void logFinishGuide(Context context, String content) {
        // No null check on context here; AppsFlyerTracker passes it to the SDK only after
        // successful init.
        AppsFlyerTracker.trackFinishGuide(context, content);
        FacebookTracker.trackTutorialCompletion(content);
        FirebaseAnalyticsHelper.getInstance().logFinishGuide(content);
        Log.i("SdkEventLogger", "finishGuideEvent");
    }

    /**
     * 角色升级打点
     */
    public void logRoleLevelUp(Context context, String level) {
        if (context == null || roleLevelQueue == null || roleLevelQueue.length <= 0) {
            Log.i("SdkEventLogger", "不需要打点AF FB角色升级日志" + level);
            return;
        }
        // "uk" as the first entry sends every level. Otherwise only listed levels are sent,
        // compared case-insensitively: with queue "5-10", level "10" sends achieve_level10 and
        // level "7" sends nothing. The loop does not stop at a match, so a level listed twice is
        // sent twice.
        if ("uk".equalsIgnoreCase(roleLevelQueue[0])) {
            Log.i("SdkEventLogger", "打AF，FB角色升级日志：" + level);
            FacebookTracker.trackRoleLevel(level);
            AppsFlyerTracker.trackRoleLevel(context, level);
            FirebaseAnalyticsHelper.getInstance().logLevelUp(level);

        } else {
            for (int i = 0; i < roleLevelQueue.length; i++) {
                if (level.equalsIgnoreCase(roleLevelQueue[i])) {
                    Log.i("SdkEventLogger", "打AF，FB角色升级日志：" + level);
                    FacebookTracker.trackRoleLevel(level);
                    AppsFlyerTracker.trackRoleLevel(context, level);
                    FirebaseAnalyticsHelper.getInstance().logLevelUp(level);
                }
            }
        }
    }

    /**
     * 自定义事件
     */
    public void logAllPlatformsEvent(Context context, String eventName) {
        // logOnce sends its one-time retention events through this method.
        if (context != null && eventName != null) {
            FacebookTracker.trackCustomEvent(eventName);
            AppsFlyerTracker.trackNamedEvent(context, eventName);
            FirebaseAnalyticsHelper.getInstance().logEvent(eventName);
            Log.i("SdkEventLogger", "AF和FB 自定义事件：" + eventName);

        }
    }

    /**
     * 自定义事件
     */
    public void logAppsFlyerEvent(Context context, String eventName) {
        if (context != null && eventName != null) {
            AppsFlyerTracker.trackNamedEvent(context, eventName);
            Log.i("SdkEventLogger", "AF 自定义事件：" + eventName);
        }
    }

    public void logFbCustomEvent(String eventName) {
        if (eventName != null) {
            FacebookTracker.trackCustomEvent(eventName);
            Log.i("SdkEventLogger", "FB 自定义事件：" + eventName);
        }
    }

    public void logCustomEventWithValue(Context context, String eventName, String eventValue, String currencyCode) {
        if (context != null && eventName != null) {
            // Null or empty value sends a plain Firebase event; otherwise Firebase gets a
            // purchase-style event with the value and currency code. Neither case reaches
            // AppsFlyer or Facebook.
            if (TextUtils.isEmpty(eventValue)) {
                FirebaseAnalyticsHelper.getInstance().logEvent(eventName);
                Log.i("SdkEventLogger", "Firebase 自定义事件：" + eventName);
            } else {
                FirebaseAnalyticsHelper.getInstance().logCustomPurchase(eventName, eventValue, currencyCode);
                Log.i("SdkEventLogger", "Firebase 自定义购买事件：" + eventName);
            }
        }
    }

    public void logPurchase(Context context, String orderAmount, String orderId) {
        Log.i("SdkEventLogger", "amount:" + orderAmount + ",orderId:" + orderId);
        try {
            // Double.valueOf runs before either platform is called, so a null or non-numeric
            // amount throws into the catch and neither Facebook nor Firebase records the purchase;
            // AppsFlyer is not called here.
            FacebookTracker.trackPurchase("", orderId, Double.valueOf(orderAmount));

            FirebaseAnalyticsHelper.getInstance().logPurchase(orderAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
