/*
 * Wraps Firebase Analytics for game events behind a lazily created singleton. init runs only when
 * the app defines a non-empty google_api_key string resource: it obtains FirebaseAnalytics and
 * starts a Remote Config fetch. When that fetch completes, each key whose value reads as boolean
 * true is logged back as "<key>_result". Each logging method checks the shared firebaseAnalytics
 * field, so calls made before init, or after init failed to obtain it, are dropped. Purchase
 * events take their currency from EventLogger. logEvent rewrites free-form names by moving a
 * leading digit run to the end and stripping separators.
 */
package com.welvaren.kr.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.welvaren.tstore.SdkLog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseAnalyticsHelper {

    private static FirebaseAnalyticsHelper instance = null;

    /**
     * Null until init obtains it; every logging method, and the Remote Config callback, checks it
     * before sending.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private static final String LOG_TAG = "43_firebase";

    /**
     * The instance is created at most once per check under the class lock; later calls return it
     * without locking.
     */
    public static FirebaseAnalyticsHelper getInstance() {
        if (instance == null) {
            synchronized (FirebaseAnalyticsHelper.class) {
                if (instance == null) {
                    instance = new FirebaseAnalyticsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    @SuppressLint("MissingPermission")
    public void init(Context context) {
        //检查是否加入firebase jar包
        try {
            // If the resource is missing, getIdentifier returns 0 and getString(0) throws
            // Resources.NotFoundException, which the catch below turns into a failure log.
            int id = context.getResources().getIdentifier("google_api_key", "string", context.getPackageName());
            String key = context.getResources().getString(id);
            if(!TextUtils.isEmpty(key)){
                // Throws ClassNotFoundException when the analytics library is absent, which is
                // caught, leaving firebaseAnalytics null.
                Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // A Context that is not an Activity throws ClassCastException here;
                // firebaseAnalytics is already set, so event logging still works, but Remote
                // Config is not started and the success log is skipped.
                initRemoteConfig((Activity) context);
                SdkLog.logInfoWithTag(LOG_TAG,"fireBase analysic 初始化成功");
        }else{
                SdkLog.logErrorWithTag(LOG_TAG,"没有打入fireBase analysic 参数，初始化失败"+ key);
            }

        } catch (Exception e) {
            SdkLog.logErrorWithTag(LOG_TAG,"fireBase analysic 初始化失败");
        }
    }

    /**
     * 拉取 remote config，对预测为 true 的事件发送 "_result" 事件。
     */
    private void initRemoteConfig(final Activity activity){
        try {
            SdkLog.logInfoWithTag(LOG_TAG,"初始化google预测");
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // 60 * 60 = 3600 seconds, so a fetch within an hour of the previous one is served from
            // cached values.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 60).build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            Task<Boolean> task = remoteConfig.fetchAndActivate();
            // The listener is tied to the activity, so it is not called if that activity stops
            // before the fetch completes.
            task.addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // The boolean result only reports whether new values were activated; all
                        // keys are scanned in both cases.
                        if (task.isSuccessful()) {
                            SdkLog.logInfoWithTag(LOG_TAG,"Firebase Remote Config update:"+task.getResult().booleanValue());
                            Map<String, FirebaseRemoteConfigValue> all = remoteConfig.getAll();

                            if (all != null && all.size() > 0) {
                                for (Object key : all.keySet()) {
                                    // The try is per key, so one bad value skips only that key.
                                    try {
                                        if (key == null) {
                                            continue;
                                        }
                                        if (!(key instanceof String)) {
                                            continue;
                                        }
                                        String eventName = (String) key;
                                        FirebaseRemoteConfigValue firebaseRemoteConfigValue = all.get(eventName);
                                        SdkLog.logInfoWithTag(LOG_TAG,"预测事件名："+ eventName);
                                        if (firebaseRemoteConfigValue == null) {
                                            SdkLog.logInfoWithTag(LOG_TAG,"预测时间值为空");
                                        }else {
                                            // asBoolean throws IllegalArgumentException for a
                                            // value that cannot be read as a boolean; that key is
                                            // skipped. A key "pay_pred" holding "true" leads to an
                                            // event named "pay_pred_result".
                                            boolean result = firebaseRemoteConfigValue.asBoolean();
                                            SdkLog.logInfoWithTag(LOG_TAG,"result:"+result);
                                            if(result){
                                                Bundle params = new Bundle();
                                                String eventResultName = eventName+"_result";
                                                if(firebaseAnalytics!=null){
                                                    firebaseAnalytics.logEvent(eventResultName,params);
                                                    SdkLog.logInfoWithTag(LOG_TAG,"用户预测成功,发送预测成功事件："+eventResultName);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }else{
                            SdkLog.logErrorWithTag(LOG_TAG,"Firebase Remote Config Failed");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null or empty uid sends nothing.
     */
    void logRegister(String uid) {
        if (firebaseAnalytics != null) {
            if (!TextUtils.isEmpty(uid)) {
                Bundle params = new Bundle();
                params.putString("uid", uid);
                firebaseAnalytics.logEvent("Register", params);
                SdkLog.logInfoWithTag(LOG_TAG,"fireBase 平台维度注册日志");
            }
        }
    }

    /**
     * No emptiness check, so null role fields are put into the bundle as they are.
     */
    void logRoleLogin(String roleId, String roleName) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("roleId", roleId);
            params.putString("roleName", roleName);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 角色登录日志"+":"+roleId+","+roleName);
            firebaseAnalytics.logEvent("LoginRole", params);
        }
    }

    /**
     * The event name is sent as given, without the rewriting in logEvent. The amount is parsed
     * twice, as value and price; a non-numeric amount throws NumberFormatException, which is
     * caught, and nothing is sent. orderId is added only when non-empty.
     */
    void logCustomPurchase(String event,String amount,String orderId) {
        if (firebaseAnalytics != null) {
            if (!TextUtils.isEmpty(amount)) {
                try {
                    Bundle params = new Bundle();
                    if(!TextUtils.isEmpty(orderId)){
                        params.putString("orderId", orderId);
                    }
                    params.putDouble("value",Double.parseDouble(amount));
                    params.putString("currency", EventLogger.getInstance().getCurrency());
                    params.putDouble("price",Double.parseDouble(amount));
                    firebaseAnalytics.logEvent(event, params);
                    SdkLog.logInfoWithTag(LOG_TAG,"fireBase 自定义购买日志"+":"+amount+","+EventLogger.getInstance().getCurrency());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    void logAppOpen() {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent("app_open", params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 打开日志");
        }
    }

    /**
     * The role id is sent under the key "uid"; an empty role id sends nothing.
     */
    void logGameRegister(String roleId) {
        if (firebaseAnalytics != null) {
            if (!TextUtils.isEmpty(roleId)) {
                Bundle params = new Bundle();
                params.putString("uid", roleId);
                firebaseAnalytics.logEvent("Register_game", params);
                SdkLog.logInfoWithTag(LOG_TAG,"fireBase 游戏维度注册日志");
            }
        }
    }

    void logInstall() {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent("own_Install", params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 安装日志");
        }
    }

    /**
     * serverId is sent even when null or empty.
     */
    void logServerSelect(String serverId) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("serverId", serverId);
            firebaseAnalytics.logEvent("Server", params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 选服日志:"+ serverId);
        }
    }

    void logLogin() {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent("login", params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 登录日志");
        }
    }


    /**
     * An empty role name sends nothing.
     */
    void logCreateRole(String role) {
        if (firebaseAnalytics != null) {
            if (!TextUtils.isEmpty(role)) {
                Bundle params = new Bundle();
                params.putString("roleName", role);
                firebaseAnalytics.logEvent("CreateRole", params);
                SdkLog.logInfoWithTag(LOG_TAG,"fireBase 创角日志:"+ role);
            }
        }
    }

    void logEnterGame() {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 进入游戏日志");
            firebaseAnalytics.logEvent("EnterGame", params);
        }
    }

    /**
     * The level is appended to the event name, so "5" becomes "achieve_level5" and null becomes
     * "achieve_levelnull".
     */
    void logLevelUp(String level) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            String levelName = "achieve_level" + level;
            firebaseAnalytics.logEvent(levelName, params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 角色升级日志:"+ levelName);
        }
    }

    void logFinishGuide(String content) {
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            // A null content is sent as an empty string.
            params.putString("contentId", content == null ? "" : content);
            firebaseAnalytics.logEvent("FinishGuide", params);
            SdkLog.logInfoWithTag(LOG_TAG,"fireBase 新手引导日志:" + "");
        }
    }

    /**
     * Unlike logCustomPurchase, there is no emptiness check: a null amount makes parseDouble throw
     * NullPointerException and an empty one NumberFormatException; both are caught and nothing is
     * sent.
     */
    void logPurchase(String amount) {
        if (firebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putDouble("value",Double.parseDouble(amount));
                bundle.putString("currency", EventLogger.getInstance().getCurrency());
                bundle.putDouble("price", Double.parseDouble(amount));
                firebaseAnalytics.logEvent("Purchase", bundle);
                SdkLog.logInfoWithTag(LOG_TAG,"fireBase 购买日志:"+ amount + ","+EventLogger.getInstance().getCurrency());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The one-character string matches [0-9]* only when it is an ASCII digit 0 to 9; null or empty
     * input returns false.
     */
    private static boolean startsWithDigit(String s) {
        if (s != null && s.length() > 0) {
            String digit = "[0-9]*";
            Pattern pattern = Pattern.compile(digit);
            String first = s.charAt(0) + "";
            Matcher matcher = pattern.matcher(first);
            return matcher.matches() ? true : false;
        }
        return false;
    }

    private static String stripSeparators(String name) {
        if (name == null) {
            return "";
        } else {
            // Removes every underscore, hyphen and whitespace run; the \s* branch also matches
            // empty positions, which removes nothing. "a_b-c d" becomes "abcd".
            Pattern pa = Pattern.compile("_|-|\\s*|\t|\r|\n");
            Matcher m = pa.matcher(name);
            return m.replaceAll("");
        }
    }

    /**
     * 校验第一个字符是否是数字 如果是数字，返回这个数字的索引，不是返回-1
     */
    private static int digitPrefixIndex(String s){
        // The loop returns on its first pass, so the result is 0 when the first character is 0 to
        // 9 and -1 otherwise, including for null or empty input.
        if(s!=null){
            String digit = "[0-9]*";
            Pattern pattern = Pattern.compile(digit);
            for(int i=0;i<s.length();i++){
                String first = s.charAt(i) + "";
                if(pattern.matcher(first).matches()){
                    return i;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * prefix + rest -> rest + prefix
     */
    private static String shiftPrefix(String name, int prefixLen) {
        // Moves the characters up to the end of the digits that start at prefixLen to the end; with
        // prefixLen 0, "12level" becomes "level12" and "1level" becomes "level1".
        int end = prefixLen;
        while (name != null && end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        // When no digit starts at prefixLen, the name is returned unchanged; an all-digit name
        // like "123" becomes "" + "123", the same string.
        if (name != null && end > prefixLen) {
            String prefix = name.substring(0, end);
            String remain = name.substring(end, name.length());
            return remain + prefix;
        }
        return name;
    }

    /**
     * Firebase event names must start with a letter, so a name that starts with a digit has its
     * leading digits moved to the end. Rotation happens before separators are stripped:
     * "1_abc" becomes "_abc1" and then "abc1", and "123abc" becomes "abc123".
     */
    public void logEvent(String event) {
        // Null names, and calls made while firebaseAnalytics is null, send nothing.
        if (event!=null && firebaseAnalytics != null) {
            String eventName = event;
            if(startsWithDigit(event)){
                // Only called after startsWithDigit returned true, so prefixLen is 0 here.
                int prefixLen = digitPrefixIndex(event);
                eventName = shiftPrefix(event,prefixLen);
            }
            // Separators are stripped from every name, not only rotated ones: "my-event" becomes
            // "myevent". Rotation looks only at the raw first character, so "_1abc" is sent as
            // "1abc".
            String nowEvent = stripSeparators(eventName);
            Log.i(LOG_TAG,"eventName:"+nowEvent);
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent(nowEvent, params);
        }
    }
}
