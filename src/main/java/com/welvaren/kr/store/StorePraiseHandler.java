package com.welvaren.kr.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.welvaren.open.Welvaren;
import com.welvaren.open.callback.SsjjHaiWaiListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.tstore.SdkLog;

/**
 * store引导接口: opens the rating page of the store the game pays through.
 */
public class StorePraiseHandler {

	private static Activity activity;

	private static Welvaren.payType payType;

	public static void init(Activity activity, Welvaren.payType payType) {
		StorePraiseHandler.activity = activity;
		StorePraiseHandler.payType = payType;
	}

	/**
	 * Google opens the Play page (the web page when no store app answers), ONE store the "url"
	 * param, Samsung the Galaxy Store page. The listener gets SUCCESS_CODE once the page is
	 * started, else FAIL_CODE with the reason.
	 */
	public static void showGuide(Context context, WelvarenParameters params, SsjjHaiWaiListener listener) {
		Context ctx = context != null ? context : activity;
		if (ctx == null) {
			answer(listener, SsjjHaiWaiListener.FAIL_CODE, "no context");
			return;
		}
		String pkg = ctx.getPackageName();
		Uri uri;
		if (payType == Welvaren.payType.TYPE_PAY_TSTORE || payType == Welvaren.payType.TYPE_PAY_NSTORE) {
			String url = params == null ? null : params.getValue("url");
			if (TextUtils.isEmpty(url)) {
				answer(listener, SsjjHaiWaiListener.FAIL_CODE, "no ONE store url");
				return;
			}
			uri = Uri.parse(url);
		} else if (payType == Welvaren.payType.TYPE_PAY_SAMSUNG) {
			uri = Uri.parse("samsungapps://ProductDetail/" + pkg);
		} else {
			uri = Uri.parse("market://details?id=" + pkg);
			if (new Intent(Intent.ACTION_VIEW, uri).resolveActivity(ctx.getPackageManager()) == null) {
				uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
			answer(listener, SsjjHaiWaiListener.SUCCESS_CODE, uri.toString());
		} catch (Exception e) {
			SdkLog.logError("store guide failed: " + e);
			answer(listener, SsjjHaiWaiListener.FAIL_CODE, "cannot open " + uri);
		}
	}

	private static void answer(SsjjHaiWaiListener listener, int code, String msg) {
		if (listener != null) {
			listener.onCallback(code, msg);
		}
	}
}
