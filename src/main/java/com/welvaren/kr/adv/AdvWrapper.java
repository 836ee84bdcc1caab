/*
 * Loads a separately packaged ad plug-in only after the server's ad config checks out, then
 * forwards calls to it. init sets isInit and starts a background GET for the config. Its result is
 * validated on the main thread, and a second background task creates the plug-in class by
 * reflection. On success the main thread sets isPluginLoaded, attaches the shared event listener
 * and passes the raw config string to startLoad. Until both flags are true, the public methods
 * fail their listener or return without acting; show also stores the placement position that the
 * event listener adds to show and click reports.
 */
package com.welvaren.kr.adv;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.SdkLog;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.kr.custom.CustomConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Adv plugin wrapper
 */
public class AdvWrapper {

    /**
     * Both URLs are built once, when the class is initialized: the CustomConfig server URL is used
     * if it is non-empty, otherwise a fixed default host, and the path is appended. A server URL
     * set after this class loads is not seen.
     */
    private static final String ADV_CONFIG_URL = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "http://apimobile.example" : CustomConfig.getInstance().getServerUrl()) + "/setting/in_game_ads_conf";
    private static final String ADV_CONFIG_URL_TEST = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "http://apimobile.demo.example" : CustomConfig.getInstance().getServerUrl()) + "/setting/in_game_ads_conf";

    /** The ad plug-in, a separate module, loaded by its class name. */
    private static final String ADV_PLUGIN_CLASS = "com.welvaren.kr.adv.plugin.KrAdvPlugin";

    /**
     * Assigned on a background thread in initAdvSDKImpl, so it can be non-null before
     * isPluginLoaded turns true; calls go through hasInit, which checks the flag, not this field.
     */
    private static AbstractAdvSDK advSDKImpl;
    /**
     * Both flags are needed by hasInit; because isPluginLoaded stays false until a plug-in loads,
     * each later init call starts a new fetch until one load succeeds.
     */
    private static boolean isPluginLoaded = false;
    private static boolean isInit = false;

    /**
     * Last position passed to show; eventListener reads it for every later show or click event
     * until the next show call.
     */
    private static String position;

    private static void fetchConfigStrs(final Activity activity, final String clientId){

        String url;
        if (SdkLog.isDebugEnabled()) {
            url = ADV_CONFIG_URL_TEST;
        } else {
            url = ADV_CONFIG_URL;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                WelvarenParameters postdata = new WelvarenParameters();
                postdata.add("client_id", clientId);
                postdata.add("sdkVersion", "3.5.9.5");

                // Runs off the main thread; the response body is handed to onPostExecute on the
                // main thread for parsing.
                return AppUtil.request(activity, url, "GET", postdata, null);
            }

            @Override
            protected void onPostExecute(String resultStr) {

                // A rejected config stops the chain here, so isPluginLoaded stays false and every
                // wrapper call keeps failing or doing nothing.
                if (!tryParseConfigStrs(resultStr)) {
                    SdkLog.logError("Get adb config error! Stop loading adv plugin");
                    return;
                }
                loadAdvPlugin(activity, resultStr);
            }
        }.execute();
    }

    public static AbstractAdvSDK getAdvSDK() {
        // Before a plug-in instance exists, callers get a fresh no-op stub instead of null, so
        // they can call through without a null check.
        return advSDKImpl == null ? newStubAdvSDK() : advSDKImpl;
    }

    private static boolean hasInit() {
        boolean has = isPluginLoaded && isInit;
        if (!has) {
            // not init
            SdkLog.logInfo("Adv plugin has not init");
        }
        return has;
    }

    public static void init(Activity activity, String clientId) {
        if (!hasInit()) {
            // Set before the async fetch, so the flag alone does not mean the config or plug-in is
            // ready.
            isInit = true;
            fetchConfigStrs(activity, clientId);
        }
    }

    /**
     * Returns true only when "code" is "0" and result.content is an array with at least one
     * element; {"code":"0","result":{"content":[]}} gives false, and parse errors or missing keys
     * are caught and also give false.
     */
    private static boolean tryParseConfigStrs(String str) {
        try {
            JSONObject jObj = new JSONObject(str);
            if (
                TextUtils.equals("0", jObj.getString("code")) &&
                jObj.has("result") &&
                jObj.getJSONObject("result").getJSONArray("content").length() > 0
            ) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void loadAdvPlugin(final Activity activity, final String resultStr) {


        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return initAdvSDKImpl();
            }

            @Override
            protected void onPostExecute(Boolean isLoaded) {
                SdkLog.logInfo("kr_adv plugin preload: " + isLoaded);
                // The event listener is attached before startLoad, so events the plug-in raises
                // while loading can already be reported.
                if (isLoaded) {
                    isPluginLoaded = true;
                    advSDKImpl.setEventListener(eventListener);
                    advSDKImpl.startLoad(activity, resultStr);
                }
            }
        }.execute();
    }

    /**
     * Shared by every load and show; it ignores resultCode and resultMessage and reports only what
     * eventParams carries, doing nothing when they are null.
     */
    private static AbstractAdvSDK.AdvListener eventListener = new AbstractAdvSDK.AdvListener() {

        @Override
        public void onCallback(int resultCode, String resultMessage, Map<String, String> eventParams) {

            if (eventParams == null) {
                return;
            }
            String channel = eventParams.get("channel");
            String placementId = eventParams.get("placementId");
            String action = eventParams.get("action");
            String loadedTime = eventParams.get("loadedTime");

            SdkLog.logInfo(
                "report adv event: "+action
                +" ,channel: "+channel
                +" ,placementId: "+placementId
                +" ,loadedTime: "+loadedTime
                +" ,position: "+ position
            );

            // Show and click reports carry the stored position but no loadedTime; every other
            // action carries loadedTime and no position. For example, action "load" with
            // loadedTime "1200" is sent with loadedTime "1200" and position null.
            String reportPosition = position;
            if (
                TextUtils.equals(action, "show") ||
                TextUtils.equals(action, "click")
            ) {
                loadedTime = null;
            } else {
                reportPosition = null;
            }

            Welvaren.getInstance().reportAdvEvent(channel, placementId, action, loadedTime, reportPosition);
            return;
        }
    };

    private static boolean initAdvSDKImpl() {
        try {
            // Needs a public no-arg constructor; a missing class, failed construction or failed
            // cast is caught and yields false, leaving advSDKImpl unchanged.
            advSDKImpl = (AbstractAdvSDK) Class.forName(ADV_PLUGIN_CLASS).newInstance();
            return true;
        } catch (Exception e) {
            SdkLog.logError("kr_adv plugin not found: " + e);
            return false;
        }
    }

    public static void isRewardedVideoAvailable(AbstractAdvSDK.AdvListener listener) {
        if (!hasInit()) {
            // not init
            if (listener != null) {
                listener.onCallback(AbstractAdvSDK.AdvListener.CODE_FAILED, "Adv plugin load err", null);
            }
            return;
        }
        advSDKImpl.isRewardedVideoAvailable(listener);
    }

    /**
     * Before the plug-in is ready, the uid is dropped, not kept for later.
     */
    public static void setUid(String uid) {
        if (!hasInit()) {
            return;
        }
        advSDKImpl.setUid(uid);
    }

    public static void show(String position, AbstractAdvSDK.AdvListener listener) {
        if (!hasInit()) {
            // not init
            if (listener != null) {
                listener.onCallback(AbstractAdvSDK.AdvListener.CODE_FAILED, "Adv plugin load err", null);
            }
            return;
        }
        // The position is stored and the show listener replaced before show, so this call's events
        // and result go to this caller's position and listener.
        setPosition(position);
        advSDKImpl.setShowListener(listener);
        advSDKImpl.show();
    }

    private static void setPosition(String pos) {
        position = pos;
    }

    /**
     * Every method body is empty, so isRewardedVideoAvailable on the stub never calls its
     * listener.
     */
    private static AbstractAdvSDK newStubAdvSDK() {

        return new AbstractAdvSDK() {
            @Override
            public void setUid(String uid) {

            }

            @Override
            public void startLoad(Activity context) {

            }

            @Override
            public void startLoad(Activity context, String extra) {

            }

            @Override
            public void startLoad(Activity context, String placementId, String extra) {

            }

            @Override
            public void setAvailableListener(AdvListener listener) {

            }

            @Override
            public void setShowListener(AdvListener listener) {

            }

            @Override
            public void setEventListener(AdvListener listener) {

            }

            @Override
            public void setListener(AdvListener listener) {

            }

            @Override
            public void isRewardedVideoAvailable(AdvListener listener) {

            }

            @Override
            public void show() {

            }

            @Override
            public void release() {

            }

            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {

            }
        };
    }
}
