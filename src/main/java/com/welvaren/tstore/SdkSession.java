/*
 * Keeps the session reached through getInstance, which holds device, app, channel and player
 * values, and turns them into parameter sets for the SDK's server requests. init must run first:
 * it binds the "welvaren_infos" preferences that most methods read without a null check, and it
 * captures screen, device, channel and package values. Every request builder starts from
 * addCommonParameters and then adds its own keys; login and AppsFlyer requests also append
 * attribution values. Tokens, channel id, package type and device ids persist in preferences
 * across launches, while server, role and payment-target values exist only in memory.
 */
package com.welvaren.tstore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvaren.data.KrDataCenter;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.open.wrapper.GooglePlayWrapper;
import com.welvaren.util.OrientationUtils;
import com.welvaren.util.permission.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkSession {
    /**
     * Null until init binds it. getLocalSavedNewDeviceId and setLocalSavedDeviceId check for that;
     * other methods that touch it do so unchecked and throw NullPointerException if they reach it
     * before init.
     */
    private SharedPreferences sharedPrefs = null;

    /**
     * Returns the stored did_auth, or an empty string; this class reads the key but never writes
     * it.
     */
    private String getLocalSavedDidAuth() {
        String localDidAuth = sharedPrefs.getString("ssjjsylocaldidauth", "");
        SdkLog.logDebug("ssjjSdkLog", "PREFER_DATA_LOCAL_SAVED_DIDAUTH:" + localDidAuth);
        return localDidAuth;
    }

    /**
     * Works before init, returning an empty string then or when nothing is stored;
     * setLocalSavedDeviceId, called from ensureDeviceId, writes the value.
     */
    public String getLocalSavedNewDeviceId() {
        if (sharedPrefs != null) {
            return sharedPrefs.getString("ssjjsylocaldeviceidNew", "");
        }
        return "";
    }

    private static SdkSession sInstance = null;

    private static int MODE_NONE = 0;

    private static int MODE_SINGLE = 1;

    private static int MODE_MULTI = 2;
    private String defaultPackageType = "packageType_1";
    private String platformId = "0";
    /**
     * clientId and platformId stay "0" until init copies the caller's values.
     */
    private String clientId = "0";
    private String cachedNewDeviceId = "";

    private String appVersion = "";
    private String mobileNetworkOperator = "";
    private String platformCode = "";
    private String screenSize = "";
    private String did = "";
    private String packageType = "";
    private String channelId = "";
    private String userIdentifier = "";
    private String areaId = "0";
    private String osName = "android";
    private String deviceType = "android";
    private String sourceFlag = "1";
    private String displayMode = "mobile";

    private String tokenType = "token";

    private String osVersion = "";
    private String deviceModel = "";
    private String deviceBrand = "";
    private String androidId = "";
    private String customCallback = "";
    private String payTarget = "";
    private int screenWidth = 0;
    private int screenHeight = 0;
    private String networkType = "";
    private String vipFlag = "1";
    private String serverId = "0";
    private String thirdPartyToken = "";
    private String roleId = "";
    private String serverName = "";
    private String payTargetInfo = "";
    /**
     * Chooses pay_way in buildAuthParameters; while false it sends "1" with an empty target_info.
     */
    private boolean payByTarget = false;
    /**
     * aid, oid and the four utm fields have no setters here; addUtmParams and addUtmToJson send
     * them, mapping null to "0" for the ids and to an empty string for the rest.
     */
    private String aid = "0";
    private String oid = "0";
    private String utmMedium = "";
    private String utmTerm = "";
    private String utmContent = "";
    private String utmCampaign = "";
    /**
     * Kept apart from channelId and not added to any parameter set built in this class.
     */
    private String channelCode = "4399";

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * Returns the object built by the holder class; the JVM initializes InstanceHolder once, on
     * first use, so every caller of this method gets the same session.
     */
    public static synchronized SdkSession getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SdkSession instance = new SdkSession();
    }

    public String getThirdPartyToken() {
        return thirdPartyToken;
    }

    public void setThirdPartyToken(String thirdPartyToken) {
        this.thirdPartyToken = thirdPartyToken;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * serverId, roleId and serverName live only in memory; addCommonParameters sends serverId and
     * role_id on each call, so an update applies to later requests.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    private void addUtmParams(WelvarenParameters param) {
        param.add("aid", aid == null ? "0" : aid);
        param.add("oid", oid == null ? "0" : oid);
        param.add("utm_campaign", utmCampaign == null ? "" : utmCampaign);
        param.add("utm_medium", utmMedium == null ? "" : utmMedium);
        param.add("utm_term", utmTerm == null ? "" : utmTerm);
        param.add("utm_content", utmContent == null ? "" : utmContent);
    }


    public String getClientId() {
        return clientId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public String getDid() {
        return did;
    }

    public String getCustomCallback() {
        return customCallback;
    }

    public String getMobileNetworkOperator() {
        return mobileNetworkOperator;
    }

    public String getSdkVersion() {
        return "3.5.9.5";
    }

    public String getPayTargetInfo() {
        return payTargetInfo;
    }

    public void setPayTargetInfo(String payTargetInfo) {
        this.payTargetInfo = payTargetInfo;
    }

    public boolean isPayByTarget() {
        return payByTarget;
    }

    public void setPayByTarget(boolean payByTarget) {
        this.payByTarget = payByTarget;
    }

    /**
     * Builds a request that adds the access token, media id, a callback string and a payment mode
     * to the common parameters. time is whole seconds, truncated: 12345678 ms gives "12345". With
     * payByTarget true, pay_way is "2" and target_info is the stored target info; otherwise "1"
     * and empty.
     */
    public WelvarenParameters buildAuthParameters(Context context, String callbackInfo) {
        WelvarenParameters parameters = new WelvarenParameters();

        long time = System.currentTimeMillis();
        String timeString = String.valueOf(time / 1000);

        addCommonParameters(context, parameters);
        // The token is read twice; when it is null, a fixed placeholder string is sent instead.
        parameters.add("oauth_token", Welvaren.getAccessToken().getToken() == null ? "YOUR_DEFAULT_OAUTH_TOKEN" : Welvaren.getAccessToken().getToken());
        parameters.add("client_id", getInstance().getClientId());
        parameters.add("ip", "0");
        // Removes every "media_" in the media code, e.g. "media_12" becomes "12".
        parameters.add("mediaId", AppUtil.getMediaCode(context).replace("media_", ""));
        parameters.add("callback_info", callbackInfo);
        parameters.add("roleLevel", "0");
        parameters.add("time", timeString);
        parameters.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(context));

        if (isPayByTarget()) {
            parameters.add("pay_way", "2");
            parameters.add("target_info", getPayTargetInfo());
        } else {
            parameters.add("pay_way", "1");
            parameters.add("target_info", "");
        }
        return parameters;
    }

    public void setCustomCallback(String customCallback) {
        this.customCallback = customCallback;
    }

    /**
     * Returns "0000" without touching preferences when context is null or READ_PHONE_STATE is not
     * granted. Otherwise, with nothing stored under "ssjjsylocaldeviceid", it asks
     * TelephonyManager and uses "0000" for a null id or any exception. If a value is stored, it
     * returns the marker "actived" instead of that value. Past the permission check it needs init,
     * since sharedPrefs is read unchecked.
     */
    public String getDeviceId2(Context context) {
        String uid = "0000";
        if (context == null || PermissionManager.getInstance().isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE) == false) {
            SdkLog.logDebug("ssjjSdkLog", "getLocalSavedDeviceId isPermitPhone == false");
            return uid;
        }
        {
            String savedDeviceID = sharedPrefs.getString("ssjjsylocaldeviceid", "");
            SdkLog.logDebug("ssjjSdkLog", "getLocalSavedDeviceId2:" + savedDeviceID);
            if ("".equals(savedDeviceID)) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    savedDeviceID = tm.getDeviceId();
                    if (savedDeviceID == null)
                        savedDeviceID = "0000";
                    uid = savedDeviceID;
                } catch (Exception ex) {
                    uid = "0000";
                }
            } else {
                uid = "actived";
            }
        }
        SdkLog.logDebug("ssjjSdkLog", "getLocalSavedDeviceId get: " + uid);
        return uid;
    }

    /**
     * Gives "horizontal" when OrientationUtils reports landscape and "portrait" otherwise, read at
     * call time.
     */
    public String getOrientation(Context context) {
        String orientation = "portrait";
        boolean isLandscape = OrientationUtils.isLandscape(context);
        if (isLandscape) {
            orientation = "horizontal";
        }
        return orientation;
    }

    /**
     * Adds the device, app and session keys that every builder here starts from. Most values are
     * fields captured by init, but device_id, did_auth, new_device_id, orientation and nm are
     * looked up on each call, so they follow the current preferences, permission, orientation and
     * network. Requires init, because getLocalSavedDidAuth reads preferences without a check.
     */
    public void addCommonParameters(Context context, WelvarenParameters parameters) {
        parameters.add("client_id", getInstance().getClientId());
        parameters.add("channel_id", getChannelId());
        parameters.add("platformId", getInstance().getPlatformId());
        parameters.add("device_id", getDeviceId2(context));
        parameters.add("new_device_id", getLocalSavedNewDeviceId());
        parameters.add("advertising_id", KrDataCenter.getInstance().getGaid());
        parameters.add("android_id", getInstance().getAndroidId());
        parameters.add("did", getInstance().getDid());
        parameters.add("did_auth", getLocalSavedDidAuth());
        parameters.add("p", getInstance().getPlatformCode());
        parameters.add("device", getInstance().getDeviceModel());
        parameters.add("screen", getInstance().getScreenSize());
        parameters.add("orientation", getOrientation(context));
        parameters.add("serverId", getServerId());
        parameters.add("role_id", getInstance().getRoleId());
        parameters.add("appVersion", getInstance().getAppVersion());
        parameters.add("osVersion", getInstance().getOsVersion());
        parameters.add("os", "android");
        parameters.add("deviceType", "android");
        // Network type is read fresh per call; the networkType field set by init is not sent.
        parameters.add("nm", AppUtil.getNetworkType(context));
        parameters.add("mno", getInstance().getMobileNetworkOperator());
        parameters.add("sdkVersion", getInstance().getSdkVersion());
        parameters.add("comeFrom", "1");
        // 2: 韩语
        parameters.add("lang", LangHelper.getLanguage() == 2 ? "kr" : "en");
        parameters.add("areaId", getAreaId());
        parameters.add("packageType", getPackageType());
    }

    /**
     * JSON form of addUtmParams with the same null defaults. If put throws JSONException, the
     * trace is printed and the keys added before it remain in json.
     */
    public void addUtmToJson(JSONObject json) {
        try {
            json.put("aid", aid == null ? "0" : aid);
            json.put("oid", oid == null ? "0" : oid);
            json.put("utm_campaign", utmCampaign == null ? "" : utmCampaign);
            json.put("utm_medium", utmMedium == null ? "" : utmMedium);
            json.put("utm_term", utmTerm == null ? "" : utmTerm);
            json.put("utm_content", utmContent == null ? "" : utmContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Login request: response_type, a redirect_uri made of the configured API url plus
     * "/callback/", and display come first, then the common keys and the attribution keys.
     */
    public void addLoginParameters(Context context, WelvarenParameters parameters) {
        parameters.add("response_type", "token");
        parameters.add("redirect_uri", WelvarenNetConfig.getInstance().getApiUrl() + "/callback/");
        parameters.add("display", "mobile");
        addCommonParameters(context, parameters);
        getInstance().addUtmParams(parameters);
    }

    /**
     * Common keys plus the AppsFlyer id and the attribution keys.
     */
    public void addAppsFlyerParameters(Context context, WelvarenParameters parameters) {
        addCommonParameters(context, parameters);
        parameters.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(context));
        getInstance().addUtmParams(parameters);
    }

    /**
     * Returns without adding anything when either argument is null. Otherwise it adds the same ip,
     * mediaId, roleLevel and appsflyer_id values as buildAuthParameters, without the token, time
     * or payment keys.
     */
    public void addMediaParameters(Context context, WelvarenParameters parameters) {
        if (parameters == null || context == null) {
            return;
        }

        addCommonParameters(context, parameters);
        parameters.add("ip", "0");
        parameters.add("mediaId", AppUtil.getMediaCode(context).replace("media_", ""));
        parameters.add("roleLevel", "0");
        parameters.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(context));
    }

    /**
     * Binds the "welvaren_infos" preferences of the application context, which the accessors below
     * need. Also captures device, screen, channel and package type. If the package lookup fails,
     * appVersion keeps its previous value.
     */
    public void init(Activity activity, String clientId, String platformId) {
        // Preferences must be bound first, because resolveChannelId and resolvePackageType below
        // read and write them.
        Context context = activity.getApplicationContext();
        sharedPrefs = context.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);

        this.clientId = clientId;
        this.platformId = platformId;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        this.androidId = AppUtil.getAndroidId(context);
        this.mobileNetworkOperator = AppUtil.getCarrier(context);
        // Pixel size as width*height, e.g. 1080 by 2340 gives "1080*2340".
        this.screenSize = this.screenWidth + "*" + this.screenHeight;
        this.networkType = AppUtil.getNetworkType(context);

        this.channelId = resolveChannelId(context);
        this.osVersion = android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE;
        this.deviceModel = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
        this.packageType = resolvePackageType(context);

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionName may be null, and appVersion is then null too.
            this.appVersion = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // did and the AppsFlyer customer user id both come from the data center's did, so that value must be
        // ready before init.
        this.did = KrDataCenter.getInstance().getDid();
        AppsFlyerTracker.setCustomerUserId(KrDataCenter.getInstance().getDid());
    }

    /**
     * A stored value wins. If the stored value is empty or the literal "null", the manifest
     * meta-data key com.welvaren.channelId is read and stored. Bundle.getString returns null when
     * the key is absent. If any step throws, the value read so far is returned, which may be
     * empty.
     */
    private String resolveChannelId(Context context) {
        String channelId = "";
        try {
            channelId = getLocalSavedChannelId();
            if (channelId.length() == 0 || channelId.equals("null")) {
                channelId = "";
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                channelId = appInfo.metaData.getString("com.welvaren.channelId");
                // A null manifest value goes to putString, which removes the key, so the next init
                // reads the manifest again; null is returned for this session.
                setLocalSavedChannelId(channelId);
                SdkLog.logDebug("ssjjSdkLog", "get channelId in manifest: " + channelId);
            } else {
                SdkLog.logDebug("ssjjSdkLog", "get channelId in local: " + channelId);
            }
        } catch (Exception e) {
            SdkLog.logDebug("ssjjSdkLog", "exception:" + e.getMessage());
        }
        return channelId;
    }

    /**
     * Same lookup as resolveChannelId, using the key com.welvaren.packageType. "packageType_1" is
     * returned only when a step throws before the manifest value is assigned, for example when
     * there is no meta-data bundle.
     */
    private String resolvePackageType(Context context) {
        String packageType = defaultPackageType;
        try {
            packageType = getInstance().getLocalSavedPackageType();
            if (packageType.length() == 0 || packageType.equals("null")) {
                packageType = defaultPackageType;
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                packageType = appInfo.metaData.getString("com.welvaren.packageType");
                // As with the channel id, a null manifest value clears the stored key and is
                // returned.
                getInstance().setLocalSavedPackageType(packageType);
                SdkLog.logDebug("ssjjSdkLog", "get packageType in manifest: " + packageType);
            } else {
                SdkLog.logDebug("ssjjSdkLog", "get packageType in local: " + packageType);
            }
        } catch (Exception e) {
            SdkLog.logDebug("ssjjSdkLog", "exception:" + e.getMessage());
        }
        return packageType;
    }

    public String getLocalSavedToken() {
        // Logs "***" when a token is set, so this method never writes the token itself to logcat.
        String token = sharedPrefs.getString("ssjjsylocalstring", "");

        SdkLog.logDebug("ssjjSdkLog", "getLocalSavedToken: " + (TextUtils.isEmpty(token) ? "" : "***"));
        return token;
    }

    /**
     * Prefers welvaren_temp_token and falls back to the saved login token when that is absent or
     * empty.
     */
    public String getTempToken() {
        String token = sharedPrefs.getString("welvaren_temp_token", null);

        if (TextUtils.isEmpty(token)) {
            token = getLocalSavedToken();
        }

        SdkLog.logDebug("ssjjSdkLog", "get temp token : " + (TextUtils.isEmpty(token) ? "" : "***"));
        return token;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getLocalSavedToken already sees the new token.
     */
    public void setLocalSavedToken(String token) {
        sharedPrefs.edit().putString("ssjjsylocalstring", token).apply();
        SdkLog.logDebug("ssjjSdkLog", "setLocalSavedToken: " + (TextUtils.isEmpty(token) ? "" : "***"));
    }

    /**
     * Read by resolvePackageType during init; returns empty when nothing is stored.
     */
    public String getLocalSavedPackageType() {
        String packageType = sharedPrefs.getString("ssjjsylocalpackagetype", "");
        SdkLog.logDebug("ssjjSdkLog", "getLocalSavedPackageType: " + packageType);
        return packageType;
    }

    public void setLocalSavedPackageType(String packageType) {
        sharedPrefs.edit().putString("ssjjsylocalpackagetype", packageType).apply();
        SdkLog.logDebug("ssjjSdkLog", "setLocalSavedPackageType: " + packageType);
    }

    private String getLocalSavedChannelId() {
        String channelId = sharedPrefs.getString("ssjjsylocalchannelid", "");
        SdkLog.logDebug("ssjjSdkLog", "getLocalSavedChannelId:" + channelId);
        return channelId;
    }

    private void setLocalSavedChannelId(String channelId) {
        sharedPrefs.edit().putString("ssjjsylocalchannelid", channelId).apply();
        SdkLog.logDebug("ssjjSdkLog", "setLocalSavedChannelId: " + channelId);
    }

    /**
     * Stores the id that getLocalSavedNewDeviceId returns; the write is silently skipped before
     * init.
     */
    private void setLocalSavedDeviceId(String deviceId) {
        if (sharedPrefs != null) {
            sharedPrefs.edit().putString("ssjjsylocaldeviceidNew", deviceId).apply();
        }
    }

    // 用于登出 删除本地的token
    public void logout(Activity activity) {
        // 清除token标识
        sharedPrefs.edit().remove("ssjjsylocalstring").apply();

        // 谷歌登出
        GooglePlayWrapper.getInstance().gpLogout(activity);
    }

    // 确保新设备id不为空
    public void ensureDeviceId(Activity activity) {
        // Fills the stored new device id only when it is empty or "0000" in any letter case, and
        // only with an activity-derived id that is itself non-empty and not "0000"; an existing
        // valid id is never replaced. Before init the read gives "" and the write is skipped.
        String deviceId = getInstance().getLocalSavedNewDeviceId();
        if (TextUtils.isEmpty(deviceId) || "0000".equalsIgnoreCase(deviceId)) {
            deviceId = AppUtil.getDeviceIdFromActivity(activity);
            if (!TextUtils.isEmpty(deviceId) && !"0000".equalsIgnoreCase(deviceId)) {
                getInstance().setLocalSavedDeviceId(deviceId);
            }
        }
    }
}
