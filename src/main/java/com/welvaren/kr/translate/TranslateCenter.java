/*
 * Translates text by posting it to the mobile server's translate endpoint and reports the result
 * to a WelvarenDialogListener. The public translate entry builds a signed parameter set, sends it
 * through VolleyHttp, parses the JSON reply and passes it to notifySuccess or notifyFailure. A
 * blank source language is sent as empty, and a blank target is replaced by the device language.
 * One shared instance is reached through getInstance, held by an enum.
 */
package com.welvaren.kr.translate;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.VolleyHttp;
import com.welvaren.util.crypto.DigestUtil;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.LocaleUtils;
import com.welvaren.util.codec.AccountIdCodec;
import com.welvaren.util.StringUtils;

import org.json.JSONObject;

public class TranslateCenter {

    /**
     * Package-private, so outside the package the shared instance from getInstance is the way in.
     */
    TranslateCenter() {}

    public static TranslateCenter getInstance() {
        return Singleton.INSTANCE.getInstance();
    }

    /**
     * The JVM initialises the enum constant once, on first use, so the single TranslateCenter is
     * created lazily without explicit locking.
     */
    private enum Singleton {
        INSTANCE;

        private TranslateCenter singleton;

        Singleton() {
            this.singleton = new TranslateCenter();
        }

        public TranslateCenter getInstance() {
            return singleton;
        }
    }

    // 组装请求参数
    private WelvarenParameters buildParameters(Context ctx, String sourceLanguageType, String targetLanguageType, String needTranslateText) {
        WelvarenParameters params = new WelvarenParameters();
        // The same timestamp string is sent as a parameter and mixed into the signature, so both
        // must come from this one value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        if (StringUtils.isBlank(sourceLanguageType)) {
            sourceLanguageType = "";
        }

        // translate already rejects blank text before calling here, so this null return covers
        // direct callers only.
        if (StringUtils.isBlank(needTranslateText)) {
            String errMsg = "翻译失败需要翻译得语言内容为：" + needTranslateText;
            SdkLog.logErrorWithTag("TranslateCenter", errMsg);
            return null;
        } else {
            // Example: with the device locale set to Korean in Korea, the target becomes "ko-KR".
            if (StringUtils.isBlank(targetLanguageType)) {
                targetLanguageType = this.getDeviceLanguage(ctx);
                if (StringUtils.isBlank(targetLanguageType)) {
                    String errMsg = "翻译失败，没有设置target语言 获取当前语言失败...";
                    SdkLog.logErrorWithTag("TranslateCenter", errMsg);
                    return null;
                }
            }

            // The digest is sent as content_md5 and reused in the signature, tying the signature
            // to this exact text.
            String contentMd5 = DigestUtil.digest(needTranslateText);
            params.add("oauth_token", Welvaren.getAccessToken().getToken());
            params.add("source", sourceLanguageType);
            params.add("target", targetLanguageType);
            params.add("content", needTranslateText);
            params.add("content_md5", contentMd5);
            // The parts are joined with no separators in this fixed order and then digested. An
            // empty source adds nothing, so source "" and target "en" contribute just "en".
            // Changing the order or any sent value changes the signature.
            String signatureStr = sourceLanguageType + targetLanguageType + contentMd5 + SdkSession.getInstance().getClientId() + timestamp + AccountIdCodec.decode("YTNmMTQwMDMxOTFiMDRmMzVhMmZjMTdkMjI2NTUxMzI=");
            params.add("timestamp", timestamp);
            params.add("client_id", SdkSession.getInstance().getClientId());
            params.add("signature", DigestUtil.digest(signatureStr));
            return params;
        }
    }

    // 自动获取设备当前的语言
    private String getDeviceLanguage(Context context) {
        // Joins language and country with a hyphen, e.g. "en" and "US" give "en-US". A blank
        // country gives the language alone, and a blank language gives "ko" whatever the country
        // is.
        String language = LocaleUtils.getLanguage(context);
        String country = LocaleUtils.getCountry(context);

        if (StringUtils.isBlank(language)) {
            language = "ko";
        } else if (!StringUtils.isBlank(country)) {
            SdkLog.logInfoWithTag("TranslateCenter", "获取设备语言：" + language + "-" + country);
            language = language + "-" + country;
        }
        return language;
    }

    /**
     * On success the text goes to onComplete in a Bundle under the key "result". A null listener
     * is only logged.
     */
    private void notifySuccess(String translationResult, WelvarenDialogListener listener) {
        if (!(listener == null)) {
            Bundle b = new Bundle();
            b.putString("result", translationResult);
            listener.onComplete(b);
        } else {
            String errMsg = "研发传入的翻译回调为空...";
            SdkLog.logErrorWithTag("TranslateCenter", errMsg);
        }
    }

    /**
     * The reason travels as a WelvarenException whose status code stays -1. A null listener is
     * silently skipped.
     */
    private void notifyFailure(String failReason, WelvarenDialogListener listener) {
        if (listener != null) {
            WelvarenException welvarenException = new WelvarenException(failReason);
            listener.onWelvarenException(welvarenException);
        }
    }


    /**
     *   翻译的入口，语言获取不到时走fallback语言
    **/
    public void translate(Context ctx, String toTranslateText, WelvarenDialogListener listener) {
        // Passes empty source and target, so buildParameters fills the target from the device
        // language.
        this.translate(ctx, "", "", toTranslateText, listener);
    }

    /**
     * Blank text fails at once with msg_translate_content_empty and sends no request. Every other
     * outcome reaches the listener through onComplete or onWelvarenException; onError and onCancel
     * are not called here.
     */
    public void translate(final Context context, String sourceLanguageType, String targetLanguageType, String needTranslateText, final WelvarenDialogListener listener) {
        if (!StringUtils.isBlank(needTranslateText)) {
            // The mobile URL is set only by WelvarenNetConfig.updateUrls, so that must have run
            // first.
            String baseUrl = WelvarenNetConfig.getInstance().getMobileUrl();
            String path = "?ct=util&ac=googleTranslate";
            String url = baseUrl + path;

            WelvarenParameters parameters = this.buildParameters(context, sourceLanguageType, targetLanguageType, needTranslateText);
            VolleyHttp.getInstance().sendPost(context, url, parameters, new VolleyHttp.Callback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // optInt returns 0 when "code" is missing or not numeric, so such a reply
                        // takes the success branch. optString then yields "" if "content" is
                        // absent.
                        int code = jo.optInt("code");
                        if (code == 0) {
                            String translationResult = jo.optString("content");
                            String infoMsg = "翻译成功“：" + translationResult;
                            SdkLog.logInfoWithTag("TranslateCenter", infoMsg);
                            notifySuccess(translationResult, listener);
                        } else {
                            String errMsg = "翻译失败，服务器返回code不为1：" + code;
                            SdkLog.logErrorWithTag("TranslateCenter", errMsg);

                            // The server code is appended to the localised message, e.g. ", code =
                            // 3".
                            String failReason = context.getResources().getString(R.string.msg_translate_fail) + ", code = " + code;
                            notifyFailure(failReason, listener);
                        }
                    } catch (Exception e) {
                        String errMsg = "翻译失败，解析下发参数失败";
                        SdkLog.logErrorWithTag("TranslateCenter", errMsg);

                        notifyFailure(context.getResources().getString(R.string.msg_translate_fail), listener);

                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(VolleyError error) {
                    String errMsg = "翻译失败，服务器请求失败：" + error.getMessage();
                    SdkLog.logErrorWithTag("TranslateCenter", errMsg);
                    notifyFailure(context.getResources().getString(R.string.msg_translate_fail), listener);

                }
            });
        } else {
            notifyFailure(context.getResources().getString(R.string.msg_translate_content_empty), listener);
        }

    }

}
