/*
 * Exposes region-specific SDK features to the game through a name-based dispatcher. init fills the
 * static sApiList with JSON descriptors built by transformJson, and isSurportApi answers by
 * scanning that list. invoke moves to the UI thread and routes each function name to a private
 * handler. Each handler reads its SsjjFNParams keys, calls the Welvaren singleton, FacebookWrapper
 * or LangHelper, and in some cases reports back through the listener with handler-specific result
 * codes. Configuration comes from static fields of FNConfigKorea, FNAdapterKorea and SsjjKrUser,
 * which must be filled before the matching calls are made.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSpecialAdapter;
import com.welvaren.tstore.DialogError;
import com.welvaren.kr.adv.AbstractAdvSDK;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.SsjjHaiWaiListener;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.wrapper.FacebookWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNSpecialAdapterKorea extends SsjjFNSpecialAdapter {
    /**
     * Static, so it is shared by every instance of this adapter and lives as long as the class. It
     * keeps descriptors in the order init adds them, and init appends to it without clearing it
     * first.
     */
    public static ArrayList<JSONObject> sApiList = new ArrayList<>();

    @Override
    public boolean isSurportApi(String apiName) {
        // Compares apiName against each descriptor's "apiName" field in turn and stops at the
        // first match. With an empty list it returns false. apiName must be non-null because
        // equals is called on it. Only names added in init count, so a name that invoke handles
        // but init never adds, such as kr_api_changeLanguage, reports false.
        for(JSONObject json:sApiList){
            if(apiName.equals(json.optString("apiName"))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(Activity activity, SsjjFNAdapter adapter) {
        // The base class init runs before any descriptors are added.
        super.init(activity, adapter);

        //非日志接口
        sApiList.add(transformJson("功能 API", "kr_api_showGameStrategy","打开游戏攻略", false));
        sApiList.add(transformJson("功能 API", "kr_api_customDialog","打开客服页", false));
        sApiList.add(transformJson("功能 API", "kr_api_showEventPage","打开活动公告", false));
        sApiList.add(transformJson("功能 API", "kr_api_cafe_showCafePage","打开cafe论坛", false));
        sApiList.add(transformJson("功能 API", "kr_api_getLanguage","获取语言接口", false));
        sApiList.add(transformJson("功能 API", "hw_api_translateContent","翻译接口", true));
        sApiList.add(transformJson("功能 API", "kr_api_showActivityFullBanner","显示Banner活动", false));

        //日志接口
        sApiList.add(transformJson("日志 API", "hw_api_logFinishGuideFFA", "新手引导日志（废弃）", false));
        sApiList.add(transformJson("日志 API", "hw_api_logFinishGuide", "新手引导日志", false));
        sApiList.add(transformJson("日志 API", "hw_api_loginServerLog", "海外选服日志", true));
        sApiList.add(transformJson("日志 API", "hw_api_logRoleLoginLog", "角色登录日志", true));
        sApiList.add(transformJson("日志 API", "hw_api_logPaySuccess","支付成功日志", true));
        sApiList.add(transformJson("日志 API", "hw_api_eventFirebaseLog","自定义Firebase打点", false));
        sApiList.add(transformJson("日志 API", "hw_api_eventAFLog","自定义AF打点", true));
        sApiList.add(transformJson("日志 API", "hw_api_eventFBLog","自定义FB打点", true));
        sApiList.add(transformJson("日志 API", "hw_api_eventLog", "自定义统一打点", true));

        //谷歌
        sApiList.add(transformJson("Google API", "hw_api_storePraiseGuide", "谷歌商店评价引导", false));

        //Facebook
        sApiList.add(transformJson("FB API", "kr_api_facebookApiInvites", "FB点赞邀请弹窗", false));

        //广告
        sApiList.add(transformJson("广告 API", "kr_api_isRewardedVideoAvailable", "判断广告视频是否可播放", false));
        sApiList.add(transformJson("广告 API", "kr_api_showRewardedVideo", "展示广告", false));
    }

    /**
     * Builds one descriptor with the keys funcType, apiName, apiDescription and needEditText. If a
     * put throws JSONException, the trace is printed and the object is returned holding only the
     * keys added before the failure.
     */
    private JSONObject transformJson(String funcType,String apiName,String apiDescription,boolean needEditText){
        JSONObject json = new JSONObject();
        try {
            json.put("funcType", funcType);
            json.put("apiName", apiName);
            json.put("apiDescription", apiDescription);
            json.put("needEditText", needEditText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void invoke(final Activity activity, final String funcName, final SsjjFNParams params, final SsjjFNListener listener) {
        // Every handler, and therefore every SDK call it makes, runs on the UI thread. invoke
        // itself returns at once and never reports the outcome directly. A name that matches no
        // branch does nothing and produces no callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each comparison puts the literal first, so a null funcName matches no branch
                // instead of throwing.
                if ("kr_api_customDialog".equals(funcName)) {
                    Welvaren.getInstance().customDialog(activity);
                } else if ("kr_api_showEventPage".equals(funcName)) {
                    Welvaren.getInstance().showEventPage(activity);
                }else if ("kr_api_facebookApiInvites".equals(funcName)) {
                    facebookAppInvites(activity,params,listener);
                }else if ("kr_api_cafe_showCafePage".equals(funcName)) {
                    showCafePage(activity,params,listener);
                }else if ("kr_api_isRewardedVideoAvailable".equals(funcName)) {
                    isRewardedVideoAvailable(activity, params, listener);
                }else if ("kr_api_showRewardedVideo".equals(funcName)) {
                    showRewardedVideo(activity, params, listener);
                }else if ("kr_api_showRewardedVideoActivity".equals(funcName)) {
                    showRewardedVideoActivity(activity, params, listener);
                }else if ("hw_api_logFinishGuideFFA".equals(funcName)) {
                    logFinishGuideFFA(activity, params, listener);
                }else if ("hw_api_logFinishGuide".equals(funcName)) {
                    logFinishGuide(activity, params, listener);
                }else if ("hw_api_loginServerLog".equals(funcName)) {
                    loginServerLog(activity, params, listener);
                }else if ("hw_api_logPaySuccess".equals(funcName)) {
                    logPaySuccess(activity, params, listener);
                }else if ("hw_api_logRoleLoginLog".equals(funcName)) {
                    loginRoleLog(activity, params, listener);
                }else if ("hw_api_eventLog".equals(funcName)) {
                    logEventLog(activity, params, listener);
                } else if ("hw_api_eventAFLog".equals(funcName)) {
                    logEventAFLog(activity, params, listener);
                } else if ("hw_api_eventFBLog".equals(funcName)) {
                    logEventFBLog(activity, params, listener);
                }else if ("kr_api_changeLanguage".equals(funcName)) {
                    changeLanguage(activity, params, listener);
                }else if ("kr_api_getLanguage".equals(funcName)) {
                    getLanguage(activity, params, listener);
                }else if ("hw_api_storePraiseGuide".equals(funcName)) {
                    storePraiseGuide(activity, params, listener);
                }else if ("kr_api_showActivityFullBanner".equals(funcName)) {
                    showActivityFullBanner(activity, params, listener);
                }else if ("hw_api_eventFirebaseLog".equals(funcName)) {
                    logFirebaseLog(activity, params, listener);
                }else if ("hw_api_translateContent".equals(funcName)) {
                    translateContent(activity, params, listener);
                }else if ("kr_api_showGameStrategy".equals(funcName)) {
                    showGameStrategy(activity, params, listener);
                }
            }
        });
    }

    private void showGameStrategy(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        // A null or empty configured URL makes this a silent no-op. No listener callback is sent
        // in either case.
        if (!TextUtils.isEmpty(FNConfigKorea.gameStrategyUrl)) {
            Welvaren.getInstance().openGameStrategy(activity,FNConfigKorea.gameStrategyUrl);
        }
    }

    //点赞相关的参数   >>   start   <<
    private void facebookAppInvites(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        // The post title, content and like link all come from static configuration, not from the
        // caller's params.
        FacebookWrapper.FBShareInfo param = new FacebookWrapper.FBShareInfo();
        param.postTitle = FNConfigKorea.fb_invite_postTitle;
        param.content = FNConfigKorea.fb_invite_content;
        param.gameLink = FNConfigKorea.fb_invite_likeLink;
        String pageId = FNConfigKorea.fb_invite_pageId;
        String appLink = FNConfigKorea.fb_invite_appLink;
        String imgUrl = FNConfigKorea.fb_invite_imgUrl;
        // A missing key and an empty value are both turned into "", so the checks below only have
        // to handle one form of absent value.
        final String roleId = TextUtils.isEmpty(params.get("kr_param_fb_roleId")) ? "" : params.get("kr_param_fb_roleId");
        final String serverId = TextUtils.isEmpty(params.get("kr_param_fb_serverId")) ? "" : params.get("kr_param_fb_serverId");
        // A missing roleId is checked before serverId, so only the first missing value is shown.
        // Either failure logs, shows a toast and returns without calling the listener, so the
        // caller is never notified. Because invoke already runs on the UI thread, runOnUiThread
        // runs the toast straight away.
        if (TextUtils.isEmpty(roleId)) {
            LogUtil.e("RoleId can not be empty!");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "RoleId can not be empty!", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (TextUtils.isEmpty(serverId)) {
            LogUtil.e("ServerId can not be empty!");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "ServerId can not be empty!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The codes sent to the listener are: 1 for liked, 2 for invite success, 4 for invite
            // cancel, 3 for invite error, 5 for share success (with the share result string as the
            // message), 6 for share failure and 7 for share cancel. Every callback first checks
            // that listener is non-null.
            FacebookWrapper.getInstance().showFacebookSharing(activity, param, pageId, appLink, imgUrl, new FacebookWrapper.IFacebookLikeListener() {
                @Override
                public void onLiked() {
                    LogUtil.i("facebook liked !!");
                    if(listener != null) {
                        listener.onCallback(1, "", new SsjjFNParams());
                    }
                }
            }, new FacebookWrapper.IFacebookInvateListener() {
                @Override
                public void onSuccess() {
                    LogUtil.i("facebook invite onSuccess !!");
                    if(listener != null) {
                        listener.onCallback(2, "", new SsjjFNParams());
                    }
                }

                @Override
                public void onCancel() {
                    LogUtil.i("facebook invite onCancel !!");
                    if(listener != null) {
                        listener.onCallback(4, "", new SsjjFNParams());
                    }
                }

                @Override
                public void onError() {
                    LogUtil.i("facebook onError !!");
                    if(listener != null) {
                        listener.onCallback(3, "", new SsjjFNParams());
                    }
                }
            }, new FacebookWrapper.IFacebookSharingListener() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i("facebook Sharing onSuccess !!::" + result);
                    if(listener != null) {
                        listener.onCallback(5, result, new SsjjFNParams());
                    }
                }

                @Override
                public void onFailure(FacebookException error) {
                    LogUtil.i("facebook sharing onFailure !!");
                    if(listener != null) {
                        listener.onCallback(6, "", new SsjjFNParams());
                    }
                }

                @Override
                public void onCancel() {
                    LogUtil.i("facebook sharing onCancel !!");
                    if(listener != null) {
                        listener.onCallback(7, "", new SsjjFNParams());
                    }
                }
            },roleId,serverId);
        }
    }
    //点赞相关的参数   >>   end   <<

    private void showCafePage(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        // The URL is passed through as configured, with no emptiness check, unlike
        // showGameStrategy.
        String url = FNConfigKorea.cafeForumUrl;
        Welvaren.getInstance().showCafePage(activity,url);
    }

    private void igawEndSession(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        LogUtil.i("igawEndSession");
    }

    private void igawStartSession(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
        LogUtil.i("igawStartSession");
    }


    /**
     * 检查视频广告是否可播放，可播放时回调 0，否则回调 1.
     */
    private void isRewardedVideoAvailable(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // An SDK code of 0 becomes 0 and any other code becomes 1, so an SDK code of 2 is reported
        // as 1. The message is always "" and the params are null.
        Welvaren.getInstance().isRewardedVideoAvailable(new AbstractAdvSDK.AdvListener() {
            @Override
            public void onCallback(int code, String msg, Map<String, String> extra) {
                boolean isShowAble = code == 0;
                if(listener != null) {
                    listener.onCallback(isShowAble ? 0 : 1, "", null);
                }
            }
        });
    }



    /**
     * 广告视频播放
     *
     * @param params 广告位取自 kr_param_video_placementId
     */
    private void showRewardedVideo(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // The placement stays "" only when params itself is null. Otherwise the value is whatever
        // params holds under the key.
        String placementId = "";
        if(params != null) {
            placementId = params.get("kr_param_video_placementId");
        }
        Welvaren.getInstance().showAdv(placementId, new AbstractAdvSDK.AdvListener() {
            @Override
            public void onCallback(int code, String msg, Map<String, String> extra) {
                // On success, the result is built from the SDK's extra map: "channel" becomes the
                // placement name and the SDK's own placementId is returned, which shadows the
                // local requested id. The listener is used without a null check in both branches,
                // so this call expects a non-null listener. Any nonzero code is reported as 1 with
                // null params.
                if(code == 0){
                    String placementName = extra.get("channel");
                    String placementId = extra.get("placementId");
                    SsjjFNParams data = new SsjjFNParams();
                    data.put("kr_param_video_placementName",placementName);
                    data.put("kr_param_video_placementId",placementId);
                    listener.onCallback(0, "", data);
                }else {
                    listener.onCallback(1, "play video fail", null);
                }
            }
        });
    }

    private void showRewardedVideoActivity(final Activity activity, final SsjjFNParams params, final SsjjFNListener listener) {
    }

    private void logFinishGuideFFA(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // Sends the guide-finish event with the fixed content id "FFA", ignoring params.
        Welvaren.getInstance().finishGuideEvent(activity,"FFA");
    }

    private void logFinishGuide(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // Falls back to "" only when params is null, in which case the SDK receives an empty
        // content id.
        String contentId ="";
        if(params!=null) {
            contentId = params.get("hw_param_logFinishGuide_contentId");
        }
        Welvaren.getInstance().finishGuideEvent(activity, contentId);
    }

    private void logFirebaseLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // params is read without a null check, so this call expects params to be non-null. The
        // order id is read from hw_param_log_orderId, whereas logPaySuccess reads
        // hw_param_order_id.
        String eventName = params.get("hw_param_firebase_eventName");
        String price = params.get("hw_param_log_money");
        String orderId = params.get("hw_param_log_orderId");
        LogUtil.i("eventLog firebase Log "+eventName+",money : "+price+",orderId : "+orderId);
        Welvaren.getInstance().eventFirebaseLog(activity,eventName,price,orderId);
    }

    private void logPaySuccess(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        String price = "";
        String orderId = "";
        // A null params is only logged. Execution continues, and the purchase event is still sent
        // with an empty price and order id.
        if(params==null){
            LogUtil.e("Params can not be null!");
        }
        if(params!=null) {
            price = params.get("hw_param_log_money");
            orderId = params.get("hw_param_order_id");
        }
        LogUtil.i("logPaySuccess price："+price+",orderId:"+orderId);
        Welvaren.getInstance().purchaseEvent(activity,price,orderId);
    }

    /**
     * Both values stay "" when params is null, and the role login is reported anyway.
     */
    private void loginRoleLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        String roleId = "";
        String roleName ="";
        if(params!=null) {
            roleId = params.get("hw_param_log_roleId");
            roleName = params.get("hw_param_log_roleName");
        }
        Welvaren.getInstance().roleLogin(activity,roleId,roleName);
    }

    private void logEventLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        String eventName = "";
        if(params!=null) {
            eventName = params.get("hw_param_log_eventName");
        }
        LogUtil.i("eventLog："+eventName);
        Welvaren.getInstance().eventLog(activity, eventName);
    }

    /**
     * Only the event name is forwarded. No listener callback is made.
     */
    private void logEventAFLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        String eventName = "";
        if(params!=null) {
            eventName = params.get("hw_param_AF_eventName");
        }
        LogUtil.i("eventAFLog："+eventName);
        Welvaren.getInstance().eventAFLog(activity, eventName);
    }

    private void logEventFBLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        String eventName = "";
        if(params!=null) {
            eventName = params.get("hw_param_FB_eventName");
        }
        LogUtil.i("eventFBLog："+eventName);
        // Unlike the AF and unified event calls, the FB event call takes no Activity.
        Welvaren.getInstance().eventFBLog(eventName);
    }

    private void loginServerLog(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        // Only the server id comes from params, which must be non-null. The user id and name come
        // from static SsjjKrUser fields, so those must be filled in first. The SDK's first
        // argument is always passed as "".
        String serverId = params.get("hw_param_log_serverId");
        String userId = SsjjKrUser.uid;
        String username = SsjjKrUser.username;
        LogUtil.i("loginServerLog: serverId=" + serverId + ", uid=" + userId + ", username=" + username);
        Welvaren.getInstance().loginServerLog("",userId,username,serverId);
    }

    private void changeLanguage(final Activity activity, SsjjFNParams params, final SsjjFNListener listener){
        // Only the strings "1", "2" and "-1" are recognised. A null params, a missing value or
        // anything else leaves the default of -1. For example, "3" results in
        // LangHelper.changeLanguage(-1).
        int language = -1;
        if (params != null) {
            String param_language = params.get("kr_param_language");
            LogUtil.i("param_language: " + param_language);
            if (TextUtils.equals(param_language, "1")) {
                language = 1;
            } else if (TextUtils.equals(param_language, "2")) {
                language = 2;
            } else if (TextUtils.equals(param_language, "-1")) {
                language = -1;
            }
        }
        LogUtil.i("change language: " + language);
        LangHelper.changeLanguage(language);
    }

    private void getLanguage(final Activity activity, SsjjFNParams params, final SsjjFNListener listener){
        // Maps the stored value to a string: 1 gives "1", 2 gives "2", and -1 also gives "1". Any
        // other value leaves the string null, which is still put into the result. When a listener
        // is present, it is called with code 0.
        int language = LangHelper.getLanguage();
        String languageStr = null;
        switch (language) {
            case 1:
                languageStr = "1";
                break;
            case 2:
                languageStr = "2";
                break;
            case -1:
                languageStr = "1";
                break;
            default:
                break;
        }

        if (listener != null) {
            SsjjFNParams ret = new SsjjFNParams();
            ret.put("kr_param_language", languageStr);
            listener.onCallback(0, "", ret);
        }
    }

    private void storePraiseGuide(final Activity activity, SsjjFNParams params, final SsjjFNListener listener){
        // The map gets at most one entry, keyed by the current FNAdapterKorea.payType_2. Google
        // and Samsung map to "", while TStore maps to the configured OneStore app page. Any other
        // pay type leaves the map empty.
        Map<Welvaren.payType, String> appPageUrl = new HashMap<>();
        if (FNAdapterKorea.payType_2 == Welvaren.payType.TYPE_PAY_GOOGLE) {
            appPageUrl.put(FNAdapterKorea.payType_2, "");
        } else if (FNAdapterKorea.payType_2 == Welvaren.payType.TYPE_PAY_TSTORE) {
            appPageUrl.put(FNAdapterKorea.payType_2, FNConfigKorea.appPageOfOneStore);
        } else if (FNAdapterKorea.payType_2 == Welvaren.payType.TYPE_PAY_SAMSUNG) {
            appPageUrl.put(FNAdapterKorea.payType_2, "");
        }
        Welvaren.getInstance().storePraiseGuide(activity, appPageUrl, new SsjjHaiWaiListener() {
            @Override
            public void onCallback(int code, String message) {
                // The codes are swapped on the way out: SDK code 0 is reported as 1 "success", and
                // SDK code -1 is reported as 0 with the SDK's message. Any other SDK code sends no
                // callback.
                if (listener != null) {
                    if (code == 0) {
                        listener.onCallback(1, "success", new SsjjFNParams());
                    } else if (code == -1) {
                        listener.onCallback(0, message, new SsjjFNParams());
                    }
                }
            }
        });
    }

    private void showActivityFullBanner(final Activity activity, SsjjFNParams params, final SsjjFNListener listener){
        // Shows the banner with no params and no listener callback.
        Welvaren.getInstance().showActivityFullBanner(activity);
    }

    private void translateContent(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        LogUtil.i("调用翻译接口...");
        // Reads params without a null check, so a non-null params is expected. The content is
        // passed to the SDK unchanged.
        String content = params.get("hw_param_translate_content");
        Welvaren.getInstance().translateContent(activity, content, new WelvarenDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                LogUtil.i("translate success");
                // Success reports code 1 with the "result" string from the bundle. An
                // WelvarenException reports code 0 "failed".
                String str = values.getString("result");
                // The listener is dereferenced without a null check, here and in
                // onWelvarenException, so translate calls expect a non-null listener.
                listener.onCallback(1, str, null);
            }

            @Override
            public void onWelvarenException(WelvarenException e) {
                LogUtil.i("translate failed");
                listener.onCallback(0, "failed", null);
            }

            // A dialog error or a cancel reaches neither the log nor the listener, so in those
            // cases the caller gets no callback at all.
            @Override
            public void onError(DialogError e) {

            }

            @Override
            public void onCancel() {

            }
        });
    }
}
