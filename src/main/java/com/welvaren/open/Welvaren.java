package com.welvaren.open;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvaren.data.KrDataCenter;
import com.welvaren.datalog.DataLogManager;
import com.welvaren.tstore.AccessToken;
import com.welvaren.tstore.AppUpdater;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.DefaultSdkBase;
import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.LoginListenerWrapper;
import com.welvaren.tstore.R;
import com.welvaren.tstore.ScreenMetrics;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.TStorePayment;
import com.welvaren.tstore.UpdateListener;
import com.welvaren.tstore.VolleyHttp;
import com.welvaren.tstore.WebLoginDialog;
import com.welvaren.kr.adv.AbstractAdvSDK;
import com.welvaren.kr.adv.AdvWrapper;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.kr.analytics.EventLogger;
import com.welvaren.kr.custom.CustomConfig;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.kr.login.core.ui.view.WebViewActivity;
import com.welvaren.kr.pay.google.GooglePayManager;
import com.welvaren.kr.pay.google.GoogleWalletPay;
import com.welvaren.kr.pay.samsung.SamsungPay;
import com.welvaren.kr.store.StorePraiseHandler;
import com.welvaren.kr.translate.TranslateCenter;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.callback.SsjjGwalletInitCallBack;
import com.welvaren.open.callback.SsjjGwalletPurchaseCallBack;
import com.welvaren.open.callback.SsjjHaiWaiListener;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.SsjjHaiWaiParam;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.open.wrapper.FacebookWrapper;
import com.welvaren.open.wrapper.KakaoWrapper;
import com.welvaren.open.wrapper.OneStoreWrapper;
import com.welvaren.util.JsonUtils;
import com.welvaren.util.LoginStats;
import com.welvaren.util.StringUtils;
import com.welvaren.util.prefs.PrefsWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are normally taken from getInstance; the constructor is public, and the static fields
 * market and mAccessToken are shared whichever instance sets them.
 */
public class Welvaren {

	public String mClientId = "";
	public String mClientKey = "";
	/**
	 * Set by init and replaced by purchaseByGoogleWallet when a product carries a non-empty key;
	 * enterGame and onStart pass it to GooglePayManager.checkOrder.
	 */
	public String mGooglePublicKey;

	/**
	 * Replaced by a new AppUpdater on each versionUpdate call.
	 */
	private AppUpdater mUpdateManager;
	/**
	 * Login listener shared with WelvarenDialogManager, set by authorize and switchUser;
	 * LoginHandler and handleAutoLogin report results to it, and onActivityResult hands it to
	 * WelvarenLoginWrapper.
	 */
	private WelvarenDialogListener mAuthDialogListener;

	/**
	 * Application context from init; enterGame, cleanLocalData and the preference writes use it,
	 * so they need init to have run first.
	 */
	private Context mContext;
	private Activity mActivity;
	/**
	 * Holds the most recent WebLoginDialog from quitGame, showFullBanner, showCafePage or
	 * showEventPage; each of those calls replaces the previous reference.
	 */
	private WebLoginDialog loginView;
	/**
	 * Null until handleAutoLogin or setSuid stores the suid from a login.
	 */
	private String mSuid = null;
	/**
	 * Static and set by init, so it is null before init; purchase uses it when the product has no
	 * pay type, and onDestroy uses it to pick which pay helper to release.
	 */
	private static payType market;

	/**
	 * Only stored and returned through setCloseListener and getCloseListener in this class.
	 */
	private WelvarenWebViewCloseListener closeListener;
	public interface WelvarenWebViewCloseListener {
		public void onCloseWebView();
	}

	/**
	 * onQuit follows the exit button of quit; onResume follows the back button or a cancel of that
	 * dialog.
	 */
	public interface IQuitGameCallback {

		public void onQuit();

		public void onResume();
	}

	/**
	 * Each constant carries the string that obtain maps back to it.
	 */
	public enum payType {

		/** 구글 결제 */
		TYPE_PAY_GOOGLE("google"),

		/** 원스토어 결제 */
		TYPE_PAY_TSTORE("oneStore"),
		/** 삼성 결제 */
		TYPE_PAY_SAMSUNG("samsung"),

		/**
		 * Its value "oldOneStore" is not one of the strings obtain checks, so obtain never returns
		 * this constant.
		 */
		@Deprecated
		TYPE_PAY_NSTORE("oldOneStore");

		private payType(String value) {
			this.mValue = value;
		}

	    public String mValue;

		public String value() {
			return mValue;
		}

		/**
		 * An instance method, so it is called on any existing constant; the receiver does not
		 * affect the result. Unknown strings and null fall back to TYPE_PAY_GOOGLE, e.g.
		 * obtain("samsung") gives TYPE_PAY_SAMSUNG while obtain("tstore") gives TYPE_PAY_GOOGLE.
		 */
		public payType obtain(String value) {
			return "google".equals(value) ? TYPE_PAY_GOOGLE
					: "oneStore".equals(value) ? TYPE_PAY_TSTORE : "samsung".equals(value) ? TYPE_PAY_SAMSUNG : TYPE_PAY_GOOGLE;
		}
	}

	/**
	 * Keys of the JSON string the init listener receives once the device-id fetch calls back.
	 */
	public static final String SSJJ_DID = "did";
	public static final String SSJJ_GAID = "gaid";
	public static final String SSJJ_VERSION = "version";
	public static final String SSJJ_AFUID = "afuid";

	/**
	 * Passed as the activityCode argument when the public authorize calls the private one.
	 */
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32973;

	/**
	 * Filled by the constructor with four runtime permissions, each starting at false.
	 */
	private HashMap<String, Boolean> mDangerousPermissionMap = new HashMap<String, Boolean>();
	/**
	 * Empty by default; the private authorize replaces it, and startDialogAuth reads it when
	 * LoginHandler routes to the dialog login.
	 */
	private String[] mPermissions = {};

	public static final int OS_VERSION = 6;
	public static final int TARGET_VERSION = Build.VERSION_CODES.M;
	
	/**
	 * Set by purchase from the product's gift flag.
	 */
	private boolean mIsGift = false;
	public boolean getIsGift() {
		return mIsGift;
	}
	/**
	 * Set by purchase; empty until then.
	 */
	private String mTargetUserId = "";
	private String areaId = "";
	private final String COME_FROM_GAME = "1";
	/**
	 * Only ever "1" in this code; handleAutoLogin copies it into the login bundle under
	 * "comeFrom".
	 */
	private String comeFrom = COME_FROM_GAME;
	
	/**
	 * Counts the dots the timer has appended to the auto-login message; reset to 0 after the
	 * seventh dot or when the timer stops.
	 */
	private int dotMaxCount = 0;
	/**
	 * Only written by the private setter, so getPageRequestParams returns null unless that setter
	 * runs.
	 */
	private WelvarenParameters pageRequestParams = null;
	
	/**
	 * Recreated on each autoLogin; both the worker thread and autoLoginInServer post their results
	 * through it.
	 */
	private LoginHandler loginHandler = null;
	/**
	 * Message codes for LoginHandler: 1 and 3 open the dialog login, 2 carries the auto-login
	 * bundle, 4 is a failed auto-login and 5 a timed-out saved token.
	 */
	private final int WEB_PAGE_LOGIN_WATH = 1;
	private final int AUTO_LOGIN_WATH = 2;
	private final int CANCEL_LOGIN_WATH = 3;
	private final int FAIL_LOGIN_WATH = 4;
	private final int AUTOSTR_OUT_OF_TIME = 5;
	/**
	 * Non-null while the auto-login progress dialog is up; setting it to null also stops the dot
	 * timer on its next tick.
	 */
	private AlertDialog autoLoginAlertDialog = null;
	private static Welvaren mWelvarenInstance = null;
	private SsjjHaiWaiListener mInitListener;
	/**
	 * Static token shared across instances; null until a login or setAccessToken fills it.
	 */
	private static AccessToken mAccessToken = null;
	/**
	 * Assigned by initSdkData inside the init callback; every report method checks it for null and
	 * skips the server log until then.
	 */
	private DataLogManager mServerLog = null;
	private GoogleWalletPay mHelper; // 해외 결제용 Google 결제 헬퍼
	/**
	 * targetServerId value used when the device id is the string "actived".
	 */
	private final String TARGETSERVERID_ALL = "-1";

	public Welvaren() {
		// Registers the gzip header with AppUtil once, when the first instance is built.
		AppUtil.setHeader("Accept-Encoding", "gzip");

		mDangerousPermissionMap.put(Manifest.permission.READ_PHONE_STATE, false);
		mDangerousPermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		mDangerousPermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, false);
		mDangerousPermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, false);
	}

	/**
	 * Synchronized so two threads asking at the same moment get one instance; the first call
	 * creates it lazily.
	 */
	public synchronized static Welvaren getInstance() {
		if (mWelvarenInstance == null) {
			mWelvarenInstance = new Welvaren();
		}
		return mWelvarenInstance;
	}
	/**
	 * 	启用调试输出
	 */
	public static void debug() {
		// With debug on, init also shows a test toast.
		SdkLog.enableDebug();
	}

	/**
	 * release
	 */
	public static void release() {
		SdkLog.disableDebug();
	}

	/**
	 * 获得支付的渠道
	 */
	public static payType getPayType() {
		// Null until init stores the channel.
		return market;
	}

	/**
	 * init Welvaren
	 *
	 * @param activity
	 * @param client_id
	 * @param client_key
	 * @param pay:选择支付的渠道如google 或tstore
	 */
	public void init(Activity activity, String client_id, String client_key, payType pay,String saleID,String googlePublicKey) {
		// Order matters here: credentials first, then the channel code, then the network, login,
		// dialog and pay helpers, and only after fetchDid calls back the session, server log and
		// open-game events that depend on the device id. Pass the foreground activity, since the
		// dialog manager attaches to it.
		Log.d("ssjjSdkLog", "init:");
		this.mClientId = client_id;
		this.mClientKey = client_key;
		this.mGooglePublicKey = googlePublicKey;

		// Reads manifest meta-data through the activity itself, so it can run before mContext is
		// assigned.
		initPlatformType(activity);

		//initialize screen metrics utility class
		ScreenMetrics.initScreenMetrics(activity);
		
		this.mContext = activity.getApplicationContext();
		this.mActivity = activity;
		market = pay;

		WelvarenNetConfig.getInstance().updateUrls();
		LangHelper.init(activity);

		VolleyHttp.getInstance().init(mContext);
		WelvarenLoginWrapper.init(mContext);
		WelvarenDialogManager.getInstance().attachActivity(activity);

		// The notification channel is created only when Google Play services report SUCCESS.
		if(IsPlayServicesAvailable(activity)) {
			this.initSsjjNotification(activity);
		}

		// SDK for TEST
		if (SdkLog.isDebugEnabled()) {
			Toast.makeText(this.mContext, "This is TEST APK !!!!!!",
					Toast.LENGTH_LONG).show();
		}

		GooglePayManager.getInstance().init(this.mContext);

		StorePraiseHandler.init(activity, pay);
		AdvWrapper.init(activity, client_id);
		try {
			// The callback's code and msg are not checked, so every callback runs the full set-up
			// and reports SUCCESS_CODE.
			KrDataCenter.getInstance().fetchDid(mContext, new KrDataCenter.Callback() {
				@Override
				public void onCallback(int code, String msg, SsjjHaiWaiParam param) {
					SdkLog.logInfo("初始化第三方数据成功,初始化sdk数据");
					EventLogger.getInstance().init(activity, pay);
					// initSdkData must come before sendOpenGameLog, because it assigns the
					// mServerLog that sendOpenGameLog reports to.
					initSdkData(activity, client_id, saleID);
					SdkSession.getInstance().ensureDeviceId(activity); //保证本地deviceId存在
					sendOpenGameLog(mContext);
					// The listener must have been set with setInitListener before this callback
					// fires, or the ids are not reported.
					if(mInitListener != null) {
						JSONObject retJson = new JSONObject();
						try {
							retJson.put(SSJJ_GAID, KrDataCenter.getInstance().getGaid());
							retJson.put(SSJJ_AFUID, KrDataCenter.getInstance().getAfuid());
							retJson.put(SSJJ_DID, KrDataCenter.getInstance().getDid());
							retJson.put(SSJJ_VERSION, "3.5.9.5");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mInitListener.onCallback(SsjjHaiWaiListener.SUCCESS_CODE, retJson.toString());
					}
				}
			});
		} catch (Exception e) {
			// Only an exception thrown while starting fetchDid lands here; the listener then gets
			// FAIL_CODE with an empty message.
			if (mInitListener != null) {
				try {
					JSONObject retJson = new JSONObject();
					retJson.put("msg", "初始化失败");
					mInitListener.onCallback(SsjjHaiWaiListener.FAIL_CODE, "");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		SdkLog.logInfo("End of the initialization");

	}

	/**
	 * Runs only from the init callback, giving SdkSession and the server log the client and sale
	 * ids.
	 */
	private void initSdkData(Activity activity, String client_id, String saleID) {
		
		SdkSession.getInstance().init(activity, client_id, saleID);
		
		mServerLog = DataLogManager.getInstance(activity, client_id, saleID);
		
	}
	
	/**
	 * The channel code comes from manifest meta-data "com.welvaren.platform.type". It falls back to
	 * "4399" when the package is not found or the value is blank.
	 */
	private void initPlatformType(Context context) {

		String platformType = "4399";
		
		ApplicationInfo app;
		try {
			app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), 
					PackageManager.GET_META_DATA);
			if(app.metaData.get("com.welvaren.platform.type") != null) {
				// Android stores numeric meta-data as an integer, so it is read with getInt and
				// turned into text: android:value="17" gives "17", while a string value is taken
				// as is.
				if (app.metaData.get("com.welvaren.platform.type") instanceof String) {
					platformType = app.metaData.getString("com.welvaren.platform.type");
				} else {
					platformType = String.valueOf(app.metaData.getInt("com.welvaren.platform.type"));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (StringUtils.isBlank(platformType)) {
			platformType = "4399";
		}
		
		SdkSession.getInstance().setChannelCode(platformType);
		
	}

	private void initSsjjNotification(Context context) {
		// Notification channels exist only from API 26; older versions skip this. Creating a
		// channel whose id already exists does not add a second one, so repeated init calls leave
		// one channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.default_notification_channel_id);
			String channelName = context.getString(R.string.default_notification_channel_name);

			final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_HIGH));
		}
	}

	/**
	 * Any status other than SUCCESS, such as missing or out-of-date Play services, counts as
	 * unavailable.
	 */
	private boolean IsPlayServicesAvailable(Activity activity) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(activity);
		if(result != ConnectionResult.SUCCESS) {
			return false;
		}

		return true;
	}

	/**
	 * Sets the listener on both this object and the dialog manager so web-dialog and auto-login
	 * results reach the same callback. It records the activity and permissions for
	 * startDialogAuth, tags AppsFlyer with the device id and then starts autoLogin.
	 */
	private void authorize(Activity activity, String[] permissions,
			final int activityCode, final WelvarenDialogListener listener) {

		// 重新设置SdkBase
		AppUtil.setSdkBase(new DefaultSdkBase());

		mAuthDialogListener = listener;
		WelvarenDialogManager.getInstance().setDialogListener(mAuthDialogListener);

		this.mActivity = activity;
		this.mPermissions = permissions;

		// 设置did
		AppsFlyerTracker.setCustomerUserId(KrDataCenter.getInstance().getDid());

		autoLogin(activity, mAuthDialogListener);
	}
	

	/**
	 * Must run on a thread with a Looper, normally the main thread, because LoginHandler and the
	 * dot-update Handler both bind to the current thread's Looper.
	 */
	private void autoLogin(final Context context, final WelvarenDialogListener listener) {
		
		loginHandler = new LoginHandler();

		// for auto login, local save access_token
		String autoStr = SdkSession.getInstance().getLocalSavedToken();
		
		// An empty string or the literal text "null" both mean no saved token, so the dialog login
		// is queued; sending a message instead of calling directly lets it run after this method
		// returns.
		if (autoStr.length() == 0 || autoStr.equals("null")) {
			Message msg = new Message();
			msg.what = WEB_PAGE_LOGIN_WATH;
			loginHandler.sendMessage(msg);
		} else {
			// A saved token means the user already got past the terms, so the flag is set and
			// later dialog logins skip the terms view.
			if (!LoginStats.isTermsAgreed(mContext)) {				
				LoginStats.setTermsAgreed(mContext);				
			}
			// A StringBuffer, because the timer thread appends dots while the handler reads the
			// text on the UI thread.
			final StringBuffer messageSb = new StringBuffer(LangHelper.getString("webview_loading"));
				
			autoLoginAlertDialog = (new AlertDialog.Builder(context)).setMessage(messageSb).setCancelable(false).create();
			autoLoginAlertDialog.show();
			
			final Timer messageTimer = new Timer();
			// Timer threads cannot touch views, so each tick posts here and the dialog text is
			// updated on the thread that created this Handler.
			final Handler messageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (autoLoginAlertDialog != null) {
						autoLoginAlertDialog.setMessage(messageSb);
					}
				}
			};
			final int length = messageSb.length();
			
			// 加载提示后的点循环增长，每7个重置
			messageTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Tick trace, every 200 ms after a 200 ms delay: ticks 1 to 6 show 1 to 6
					// dots; tick 7 appends a seventh, trims back to the base length and resets the
					// count, so the message cycles every 1.4 s.
					messageSb.append(".");
					dotMaxCount ++;
					if (dotMaxCount == 7) {
						messageSb.setLength(length);
						dotMaxCount = 0;
					}
					// Once a LoginHandler case or handleAutoLogin nulls the dialog, the next tick
					// cancels the timer.
					if (autoLoginAlertDialog != null) {
						messageHandler.sendEmptyMessage(0);
					} else {
						messageTimer.cancel();
						dotMaxCount = 0;
					}
				}
			}, 200, 200);
			
			// The network call runs off the UI thread. When autoLoginInServer has already posted
			// FAIL_LOGIN_WATH and returned null, the AUTO_LOGIN_WATH message still follows;
			// Message.getData then yields an empty Bundle, so handleAutoLogin only logs and
			// dismisses nothing.
			new Thread() {
				public void run() {
					SdkLog.logDebug("ssjjSdkLog", "isUserCancel.....false.");
					
					try {
						Bundle values = autoLoginInServer(context, SdkSession.getInstance()
								.getLocalSavedToken());
						Message msg = new Message();
						msg.what = AUTO_LOGIN_WATH;
						msg.setData(values);
						loginHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
		}
	}

	/**
	 * Runs on the worker thread and sends a GET to /user/auto_login/ with the channel, device and
	 * client ids, the saved token and the advertising and AppsFlyer values. On code 0 it returns
	 * the fields in a Bundle. A null response, a non-zero code or a parse error posts
	 * FAIL_LOGIN_WATH and returns null.
	 */
	private Bundle autoLoginInServer(Context context, String ats) {
		//SDK后台自动登录
		Bundle values = null;
		
		Bundle loginInfo = new Bundle();
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/auto_login/";
		
		WelvarenParameters params = new WelvarenParameters();
		params.add("channel_id", SdkSession.getInstance().getChannelId());
		params.add("device_id", SdkSession.getInstance().getDeviceId2(mActivity.getApplicationContext()));
		params.add("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
		params.add("client_id", SdkSession.getInstance().getClientId());
		params.add("autoStr", ats);
		params.add("advertising_id", KrDataCenter.getInstance().getGaid());
		params.add("android_id", SdkSession.getInstance().getAndroidId());
		SdkSession.getInstance().addAppsFlyerParameters(context, params);
		
		SdkLog.logDebug("ssjjSdkLog", "begin ");
		
		String ret = AppUtil.request(context, url, "GET", params, null);
		
		SdkLog.logDebug("ssjjSdkLog", "end: " + (ret != null));
		
		if (ret == null) {
			SdkLog.logError("result is null");
			Message msg = new Message();
			msg.what = FAIL_LOGIN_WATH;
			loginHandler.sendMessage(msg);
			return null;
		}
		SdkLog.logDebug("ssjjSdkLog", "result length: " + ret.length());
		try {
			JSONObject json = new JSONObject(ret);
			// A missing or non-numeric code becomes -1 and counts as failure.
			int code = JsonUtils.getIntOrDefault(json, "code", -1);
			if (code == 0) {
				
				// With code 0 but no content the Bundle stays empty, which handleAutoLogin treats
				// as no login.
				if (json.has("content")) {
					// Every field read with getString is required, and a missing one throws
					// JSONException into the failure branch; gameRegister is the only optional
					// field.
					JSONObject content =  json.getJSONObject("content");
					loginInfo.putString("access_token", content.getString("access_token"));
					loginInfo.putString("expires_in", content.getString("expires_in"));
					loginInfo.putString("username", content.getString("username"));
					loginInfo.putString("timestamp", content.getString("timestamp"));
					loginInfo.putString("signStr", content.getString("signStr"));
					loginInfo.putString("autoStr", content.getString("autoStr"));
					loginInfo.putString("suid", content.getString("suid"));
					loginInfo.putString("fromRegister", content.getString("fromRegister"));
					loginInfo.putString("suidSignStr", content.getString("suidSignStr"));
					// The server sends lower-case randstatus and bindstatus; they are stored under
					// the camel-case keys that handleAutoLogin reads.
					loginInfo.putString("randStatus", content.getString("randstatus"));
					loginInfo.putString("bindStatus", content.getString("bindstatus"));
					if(content.has("gameRegister")) {
						loginInfo.putString("gameRegister", content.getString("gameRegister"));
					}

					// A device id equal to "actived" replaces the server's targetServerId with
					// TARGETSERVERID_ALL, "-1".
					if("actived".equals(SdkSession.getInstance().getDeviceId2(context))) {
						loginInfo.putString("targetServerId", TARGETSERVERID_ALL);
					} else {
						loginInfo.putString("targetServerId", content.getString("targetServerId"));
					}
				}
				values = loginInfo;

			} else {
				SdkLog.logError("fail content:" + JsonUtils.getStringOrDefault(json, "content", "auto login failed"));
				Message msg = new Message();
				msg.what = FAIL_LOGIN_WATH;
				loginHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			SdkLog.logError("自动登录信息出错...");
			Message msg = new Message();
			msg.what = FAIL_LOGIN_WATH;
			loginHandler.sendMessage(msg);
		}
		
		return values;
	}
	
	/**
	 * Built with the default Handler constructor, so it handles messages on the Looper of the
	 * thread that ran autoLogin.
	 */
	private class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			SdkLog.logDebug("ssjjSdkLog", "handleMessage......");
			switch (msg.what) {
			// Both codes route to the dialog login with the permissions saved by authorize.
			case WEB_PAGE_LOGIN_WATH:
			case CANCEL_LOGIN_WATH: {
				
				startDialogAuth(mActivity, mPermissions);
				break;
			}
			case AUTO_LOGIN_WATH: {
				Bundle values = msg.getData();
				handleAutoLogin(values);
				break;
			}
			// Dismisses the progress dialog, which also stops its timer, logs the session out with
			// a toast and reopens the login selection.
			case FAIL_LOGIN_WATH: {
				if (autoLoginAlertDialog != null && autoLoginAlertDialog.isShowing()) {
					autoLoginAlertDialog.dismiss();
					autoLoginAlertDialog = null;
				}
				cleanLocalData();
				WelvarenDialogManager.getInstance().showSelectLogin();
				break;
			}
			// Reports a 401 error to the listener, clears the session and starts over through the
			// public authorize, which only proceeds when the network is up and wraps the current
			// listener in a new LoginListenerWrapper.
			case AUTOSTR_OUT_OF_TIME: {
				if (autoLoginAlertDialog != null && autoLoginAlertDialog.isShowing()) {
					autoLoginAlertDialog.dismiss();
					autoLoginAlertDialog = null;
				}
				
				if(mAuthDialogListener != null) {
					mAuthDialogListener.onError(new DialogError(LangHelper.getString("webview_network_timeout"), 401, ""));
				}

				cleanLocalData();
				authorize(mActivity, mAuthDialogListener);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Runs on LoginHandler's thread. It copies the login fields into a new Bundle for the listener
	 * and stores the new saved token, the suid and the shared access token. It then saves the bind
	 * and rand statuses, and either completes the login or shows the login dialog, depending on
	 * those statuses.
	 */
	private void handleAutoLogin(Bundle values) {
		if (autoLoginAlertDialog != null && autoLoginAlertDialog.isShowing()) {
			autoLoginAlertDialog.dismiss();
			autoLoginAlertDialog = null;
		}
		
		SdkLog.logDebug("ssjjSdkLog", "******values....." + (values == null ? null : values.keySet()));
		if (null != values) {
			SdkLog.logDebug("ssjjSdkLog", "autoLoginInServer values:"
					+ values.keySet());
			
			if (!values.isEmpty()) {
				SdkLog.logDebug("ssjjSdkLog", "autoLoginInServer.....true.");
				
				// The listener bundle leaves out autoStr, which is kept only as the local saved
				// token.
				Bundle bundle = new Bundle();
				
				bundle.putString("access_token",
						values.getString("access_token"));
				bundle.putString("expires_in",
						values.getString("expires_in"));
				bundle.putString("suid", values.getString("suid"));
				bundle.putString("username", values.getString("username"));
				bundle.putString("timestamp", values.getString("timestamp"));
				bundle.putString("signStr", values.getString("signStr"));
				bundle.putString("targetServerId", values.getString("targetServerId"));
				bundle.putString("suidSignStr", values.getString("suidSignStr"));
				bundle.putString("randStatus", values.getString("randStatus"));
				bundle.putString("bindStatus", values.getString("bindStatus"));
				if(values.containsKey("gameRegister")) {
					bundle.putString("gameRegister", values.getString("gameRegister"));
				}
				
				bundle.putString("comeFrom", comeFrom);
				bundle.putString("fromRegister", values.getString("fromRegister"));
				
				// The server returns a fresh autoStr; saving it makes the next autoLogin send that
				// value.
				SdkSession.getInstance().setLocalSavedToken(
						values.getString("autoStr"));
				
				setSuid(values.getString("suid"));
				
				// mAccessToken is static, so the token is shared by every Welvaren instance and kept
				// until replaced.
				if (mAccessToken == null) {
					mAccessToken = new AccessToken();
				}
				mAccessToken.setToken(values.getString("access_token"));
				mAccessToken.setExpiresInSeconds(values
						.getString("expires_in"));
				
				final String randStatus = values.getString("randStatus");
				final String bindStatus = values.getString("bindStatus");

				// Kept in the "welvaren_infos" preferences so the statuses survive restarts.
				PrefsWriter.putString(mContext,
						"welvaren_infos",
						"ssjjsylocalbindstatus", bindStatus);
				PrefsWriter.putString(mContext,
						"welvaren_infos",
						"ssjjsylocalrandstatus", randStatus);

				LoginStats.recordLogin(mContext);

				// Worked cases: randStatus "2" with bindStatus "1" shows the login dialog on the
				// first login of a new day and completes directly otherwise; randStatus "2" with
				// bindStatus "0", or any other pair, completes directly.
				if ("2".equals(randStatus) && "1".equals(bindStatus)) {
					
					// 记录登录时机：当天登录过就不走弹窗逻辑
					SdkLog.logInfoWithTag("isTodayLogin", ""+LoginStats.isNewDay());
					if (LoginStats.isNewDay()) {
						WelvarenDialogManager.getInstance().showLogin(mActivity, bundle);
					} else {
						if (mAuthDialogListener != null) {
							mAuthDialogListener.onComplete(bundle);
							// The login date is saved only when a listener exists to receive the
							// result.
							LoginStats.saveLoginDate(mContext);
						}
					}
				} else {
					if (mAuthDialogListener != null) {
						mAuthDialogListener.onComplete(bundle);
					}
				}

				// 打点登录
				EventLogger.getInstance().logLogin(mActivity);
				SdkLog.logInfo("自动登录打点");
				
			} else {
				SdkLog.logDebug("ssjjSdkLog", "autoLoginInServer.....false.");
			}
		}
	}

	/**
	 * Logs the session out through the stored activity and shows a toast; needs init to have set
	 * mContext.
	 */
	public void cleanLocalData() {
		SdkSession.getInstance().logout(this.mActivity);
		Toast.makeText(
				mContext,
				mContext.getResources().getString(R.string.tv_logout_successful),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Registers the listener the same way authorize does. Without network the listener gets a
	 * WelvarenException instead of the account screen, and with a null listener nothing happens at
	 * all.
	 */
	public void switchUser(Activity activity, WelvarenDialogListener listener) {
		mAuthDialogListener = listener;
		WelvarenDialogManager.getInstance().setDialogListener(mAuthDialogListener);
		
		if (!AppUtil.isNetworkAvailable(activity)) {
			if(listener != null) {
				listener.onWelvarenException(new WelvarenException("网络异常"));
			}
		} else {
			WelvarenDialogManager.getInstance().showAccountScreen();
		}
	}

	private void startDialogAuth(Activity activity, String[] permissions) {
		WelvarenParameters params = new WelvarenParameters();
		// Joins the permissions into a comma-separated "scope" parameter only when any are given.
		if (permissions.length > 0) {
			params.add("scope", TextUtils.join(",", permissions));
		}
		// CookieSyncManager has to be created before its getInstance can be used; this call
		// creates it on first use and returns the existing one afterward.
		CookieSyncManager.createInstance(activity);
		
		// With terms already agreed, the dialog manager's showSelectLogin shows the login choice.
		// Otherwise its terms view is shown.
		if (LoginStats.isTermsAgreed(activity)) {
			WelvarenDialogManager.getInstance().showSelectLogin();
		} else {
			WelvarenDialogManager.getInstance().showLoginView();
		}
	}
	
	/**
	 * Authorize
	 * @param activity
	 * @param listener
	 */
	public void authorize(final Activity activity,  final WelvarenDialogListener listener) {
		// Without network it returns without calling the listener. Otherwise the listener is
		// wrapped in LoginListenerWrapper and no permissions are requested.
		if (AppUtil.isNetworkAvailable(activity)) {
			authorize(activity, new String[] {}, DEFAULT_AUTH_ACTIVITY_CODE, 
					new LoginListenerWrapper(listener));
		}

	}
	
	/**
	 * 重新获取用户token,在切换用户,或者支付的时候需要判断是否登录
	 * @return access_token
	 */
	public static AccessToken getAccessToken() {
		// Never returns null: before login it returns a new AccessToken that is not stored, so a
		// later setAccessToken does not change that returned object.
		if (mAccessToken == null) {
			return new AccessToken();
		}
		return mAccessToken;
	}
	
	public static void setAccessToken(String access_token, String expires_in) {
		// Creates the shared token on first use, then overwrites expiry and token; every instance
		// sees the new values.
		if(mAccessToken == null) {
			mAccessToken = new AccessToken();
		}
		
		mAccessToken.setExpiresInSeconds(expires_in);
		mAccessToken.setToken(access_token);
	}

	public String getToken() {
		return getAccessToken().getToken();
	}
	
	public String getSuid() {
		return mSuid;
	}

	public void setSuid(String suid) {
		this.mSuid = suid;
	}

	public Activity getActivity() {
		return mActivity;
	}
	
	private String googlePrice = "0";
	private String getGooglePrice() {
		return googlePrice;
	}

	private void setGooglePrice(String googlePrice) {
		this.googlePrice = googlePrice;
	}
	
	private void setIsGift(boolean gift) {
		mIsGift = gift;
	}

	public String getTargetUserId() {
		return mTargetUserId;
	}

	private void setTargetUserId(String targetUserId) {
		this.mTargetUserId = targetUserId;
	}


	public void roleLogin(Context context, String serverId, String roleId) {
		EventLogger.getInstance().logRoleLogin(context, serverId, roleId);
	}

	/**
	 * Only non-empty ids and names are written to the "welvaren_infos" preferences, while the
	 * session setters take the raw values. serverId also becomes the session's third-party token,
	 * and roleName its server name. It ends by enabling and running GooglePayManager's order check
	 * with the stored public key.
	 */
	public void enterGame(Context context, String roleId, String roleName, String serverId) {
		EventLogger.getInstance().logEnterGame(context);

		if (!TextUtils.isEmpty(serverId)) {
			PrefsWriter.putString(mContext, "welvaren_infos", "welvaren_local_sel_server_id", serverId);
		}
		if (!TextUtils.isEmpty(roleId)) {
			PrefsWriter.putString(mContext, "welvaren_infos", "welvaren_local_role_id", roleId);
		}
		if (!TextUtils.isEmpty(roleName)) {
			PrefsWriter.putString(mContext, "welvaren_infos", "welvaren_local_role_name", roleName);
		}

		SdkSession.getInstance().setRoleId(roleId);
		SdkSession.getInstance().setThirdPartyToken(serverId);
		SdkSession.getInstance().setServerId(serverId);
		SdkSession.getInstance().setServerName(roleName);

		GooglePayManager.getInstance().setOrderCheckEnabled(true);
		GooglePayManager.getInstance().checkOrder(context, mGooglePublicKey);
	}

	/**
	 * 第三方打点,创建角色使用
	 */
	public void createRoleLog(String targetServerId, String asid,
			String target_region, String localServer, String target_user_name) {

		// asid becomes the session role id and target_region its server name before the reports go
		// out.
		SdkSession.getInstance().setRoleId(asid);
		SdkSession.getInstance().setServerName(target_region);
		
		// Skipped until the init callback has created the server log.
		if (mServerLog != null) {
			mServerLog.reportCreateRole(targetServerId, target_region, localServer, target_user_name);
		} 
		
		EventLogger.getInstance().logCreateRole(mContext, targetServerId);
	}

	public void roleLevelLog(String level, String asid, String level_name,
			String target_region, String localServer, String target_user_name) {
		
		SdkSession.getInstance().setRoleId(asid);
		
		if (mServerLog != null) {
			mServerLog.reportRoleLevel(level, level_name, target_region, localServer, target_user_name);
		}
		
		EventLogger.getInstance().logRoleLevelUp(mContext, level);
	}
	
	public String request(Context context, String url, WelvarenParameters params, String httpMethod, AccessToken token) {

		return AppUtil.request(context, url, httpMethod, params, mAccessToken);
	}


	@Deprecated
	public void startSetUpGoogleWallet(Activity activity, String userDefinedData, final SsjjGwalletInitCallBack initCallBack, final SsjjGwalletPurchaseCallBack purchaseCallBack) {
	}

	/**
	 * 支付
	 */
	public void purchase(Activity activity, SsjjProduct ssjjProduct) {
		// Session role and server ids are set before the login check, so they change even when the
		// purchase is refused. It then needs a stored token and, for a gift, a target user id. It
		// records the target in the session, picks the product's pay type or else the init
		// channel, and starts the matching store flow.
		String targetUserId = ssjjProduct.getTargetUserId();

		SdkSession.getInstance().setRoleId(ssjjProduct.getRoleId());
		SdkSession.getInstance().setServerId(ssjjProduct.getServerID());
		

		// An empty or null token means no login yet, so a toast is shown and nothing is bought.
		if(TextUtils.isEmpty(getAccessToken().getToken())) {
			Toast.makeText(activity, "未登陆成功,不能支付，请调用登陆接口", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// A gift with a null or empty targetUserId is refused before any session target is
			// written.
			if (ssjjProduct.isGift() && (targetUserId == null || targetUserId.equals(""))) {
				Toast.makeText(activity, "未填写targetUserId.", Toast.LENGTH_SHORT).show();
				SdkLog.logDebug("ssjjSdkLog", "未填写targetUserId.");
				return;
			}
		}

		SdkLog.logDebug("ssjjSdkLog", "TargetUserID = " + ssjjProduct.getTargetUserId() +  ",  Is Gift? = " + ssjjProduct.isGift());

		setTargetUserId(targetUserId);
		setIsGift(ssjjProduct.isGift());
		SdkSession.getInstance().setPayTargetInfo(targetUserId);
		SdkSession.getInstance().setPayByTarget(ssjjProduct.isGift());

		// Only TYPE_PAY_TSTORE and TYPE_PAY_SAMSUNG start a flow in this method; GooglePayManager
		// purchases go through purchaseByGoogleWallet.
		payType currentPayType;

		if (ssjjProduct.getPayType() != null) {
			currentPayType = ssjjProduct.getPayType();
		} else {
			currentPayType = market;
		}

		if (currentPayType == payType.TYPE_PAY_TSTORE) {
			// isUseNewWay chooses OneStoreWrapper; otherwise the older TStorePayment path is used.
			if (ssjjProduct.isUseNewWay()) {
				OneStoreWrapper.getInstance().purchase(activity,ssjjProduct);
			} else {
				TStorePayment.getInstance(activity).requestPurchase(ssjjProduct);
			}

		} else if (currentPayType == payType.TYPE_PAY_SAMSUNG) {
			// SamsungPay is initialised with the current activity before each purchase.
			SamsungPay.getInstance().init(activity);
			SamsungPay.getInstance().startPurchase(ssjjProduct);
		}
	}
	
	/**
	 * 구글 지갑
	 */
	public void purchaseByGoogleWallet(Activity activity, SsjjProduct ssjjProduct) {
		// Unlike purchase, this path does not check for a login token. It checks the product, the
		// optional public key and the gift target, fills the session and hands the product to
		// GooglePayManager.
		if(ssjjProduct == null) {
			Toast.makeText(activity, "支付参数为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// A non-empty product key replaces the stored key and stays for later enterGame and
		// onStart checks.
		if(!TextUtils.isEmpty(ssjjProduct.getGooglePublicKey())) {
			mGooglePublicKey = ssjjProduct.getGooglePublicKey();
		}
		
		if (ssjjProduct.isGift() && (ssjjProduct.getTargetUserId() == null || ssjjProduct.getTargetUserId().equals(""))) {
			Toast.makeText(activity, "未填写targetUserId.", Toast.LENGTH_SHORT).show();
			SdkLog.logDebug("ssjjSdkLog", "未填写targetUserId.");
			return;
		}

		SdkLog.logDebug("ssjjSdkLog", "TargetUserID = " + ssjjProduct.getTargetUserId() +  ",  Is Gift? = " + ssjjProduct.isGift());

		SdkSession.getInstance().setServerId(ssjjProduct.getServerID());
		SdkSession.getInstance().setRoleId(ssjjProduct.getRoleId());
		SdkSession.getInstance().setPayTargetInfo(ssjjProduct.getTargetUserId());
		SdkSession.getInstance().setPayByTarget(ssjjProduct.isGift());

		// An empty server id is sent as "0", while null stays null. The session was already given
		// the original value above, so for "" the session keeps "" while the product carries "0".
		if ("".equals(ssjjProduct.getServerID())) {
			ssjjProduct.setServerID("0");
		}
		
		GooglePayManager.getInstance().purchase(activity, ssjjProduct);
	}

	/**
	 * Releases the ad SDK, the pay helper for the init channel, the server log, SamsungPay and the
	 * dialog manager's references, and adds one to the LoginStats count.
	 */
	public void onDestroy() {
		SdkLog.logDebug("ssjjSdkLog", "sdk onDestroy");

		AdvWrapper.getAdvSDK().release();

		// The channel chosen at init, not the last product's pay type, decides whether the Google
		// helper or OneStoreWrapper is released.
		if (payType.TYPE_PAY_GOOGLE == market) {
			if (mHelper != null) {
				SdkLog.logDebug("ssjjSdkLog", "sdk onDestroy google mHelper");
				mHelper.dispose();
				mHelper = null;
			}
		} else if (payType.TYPE_PAY_TSTORE == market) {
			SdkLog.logDebug("ssjjSdkLog", "sdk onDestroy tstore");
			OneStoreWrapper.getInstance().release();
		}

		if(mServerLog != null) {
			mServerLog.release();
		}

		LoginStats.incrementLoginCount(mContext);
		SamsungPay.getInstance().dispose();
		WelvarenDialogManager.getInstance().clearReferences();
	}

	public void onPause() {
		SdkLog.logDebug("ssjjSdkLog", "sdk onPause");
		AdvWrapper.getAdvSDK().onPause();

		// Facebook app events are deactivated only when EventLogger reports Facebook ready.
		if (EventLogger.getInstance().isFacebookReady()) {
			AppEventsLogger.deactivateApp(mActivity);
			SdkLog.logDebug("ssjjSdkLog", "Facebook AppEventsLogger Deactivated");
		}

		if (EventLogger.getInstance().isFirebaseReady()) {
			SdkLog.logDebug("ssjjSdkLog", "IgawEndSession");
		}
	}
	
	public void onResume() {
		SdkLog.logDebug("ssjjSdkLog", "sdk onResume");

		AdvWrapper.getAdvSDK().onResume();

		// The root check only changes the debug log line.
		if(AppUtil.isRooted()) {
			SdkLog.logDebug("ssjjSdkLog", "rooted, fuck off asshole !");
		} else {
			SdkLog.logDebug("ssjjSdkLog", "not rooted");
		}
	}
	
	public void onStart() {
		// Re-checks pending Google orders each time the host activity starts, using the key from
		// init or the last purchaseByGoogleWallet.
		GooglePayManager.getInstance().checkOrder(mActivity, mGooglePublicKey);
	}
	
	public void onStop() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every result goes to all of these handlers in this order, whatever the requestCode.
		WelvarenDialogManager.getInstance().onActivityResult(requestCode, resultCode, data);
		
		if(mHelper != null) {
			mHelper.onActivityResult(requestCode, resultCode, data);
		} else {
			SdkLog.logDebug("ssjjSdkLog", "mhlp is null");
		}

		GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data);

		FacebookWrapper.getInstance().FBOnActivityResult(requestCode, resultCode, data);

		WelvarenLoginWrapper.onActivityResult(requestCode, resultCode, data, mAuthDialogListener);

		OneStoreWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Called once from the init callback, right after initSdkData, so the server log normally
	 * exists here; it also logs the open-game and install events.
	 */
	private void sendOpenGameLog(Context context) {
		if (mServerLog != null) {
			mServerLog.reportActivityOpen();
		}
		
		EventLogger.getInstance().logOpenGame(context);
		EventLogger.getInstance().logInstall(context);
	}

	public void activityOpenLog() {
		// Reports to the server log only; EventLogger is not called.
		if (this.mServerLog != null) {
			this.mServerLog.reportActivityOpen();
		}
	}
	
	public void activityBeforeLoginLog() {
		if (this.mServerLog != null) {
			this.mServerLog.reportActivityBeforeLogin();
		}
	}
	
	public void loginServerLog(String serverLocalId, String serverId, String serverName, String level) {
		
		if (mServerLog != null) {
			mServerLog.reportUserServerLogin(serverLocalId, serverId, serverName, level);
		}
		
		SdkSession.getInstance().setThirdPartyToken(level);
		SdkSession.getInstance().setServerId(level);

		EventLogger.getInstance().logSelectServer(mContext, level);
	}
	
	public WelvarenParameters getPageRequestParams() {
		return pageRequestParams;
	}

	private void setPageRequestParams(WelvarenParameters pageRequestParams) {
		this.pageRequestParams = pageRequestParams;
	}
	
	public String getGaid() {
		return KrDataCenter.getInstance().getGaid();
	}

	public String getFirebaseToken() {
		return SdkSession.getInstance().getCustomCallback();
	}

	public void quit(Activity activity, final IQuitGameCallback callback) {

		// The positive button calls onQuit, and the negative button calls onResume. A back press
		// or a tap outside cancels the dialog, which also calls onResume. Dismissing from a button
		// does not fire the cancel listener, so each path calls the callback once.
		AlertDialog quitDialog = new AlertDialog.Builder(activity).create();
		quitDialog.setMessage(LangHelper.getString("exit_text_hint"));
		quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, LangHelper.getString("exit_btn_exit"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (callback != null) {
							callback.onQuit();
						}
					}
				});
		quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, LangHelper.getString("exit_btn_back"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (callback != null) {
							callback.onResume();
						}
					}
				});

		quitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onResume();
				}
			}
		});
		quitDialog.setCancelable(true);
		quitDialog.setCanceledOnTouchOutside(true);
		quitDialog.show();
	}

	@Deprecated
	public void quitGame(Activity activity, IQuitGameCallback callback) {
		// Builds a WebLoginDialog with no URL only to show its quit dialog; the reference replaces
		// loginView.
		loginView = new WebLoginDialog(activity, null, null);
		loginView.showQuitDialog(activity, callback);
	}
	
	public void initCustomConfig(Context context, HashMap<String, Object> argsMap) {
		// Passes the context and map to CustomConfig.init; the overload below only calls
		// applyParams with the map.
		CustomConfig.getInstance().init(context, argsMap);
	}
	
	public void initCustomConfig(HashMap<String, Object> argsMap) {
		CustomConfig.getInstance().applyParams(argsMap);
	}

	public void setAreaId(String id) {
		this.areaId = id;
	}

	public String getAreaId() {
		return areaId;
	}

	/**
	 * Sends orientation "0" only when the requested orientation is exactly
	 * SCREEN_ORIENTATION_LANDSCAPE; sensor or reverse landscape, portrait and unspecified all send
	 * "1". The token is appended only when AppUtil.isTokenValid accepts it.
	 */
	private void showFullBanner(Activity activity) {
		WelvarenParameters params = new WelvarenParameters();
		params.add("client_id", SdkSession.getInstance().getClientId());

		if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			params.add("orientation", "0");
		} else {
			params.add("orientation", "1");
		}
		SdkSession.getInstance().addAppsFlyerParameters(activity, params);
		
		if (AppUtil.isTokenValid(mAccessToken)) {
			params.add("access_token", mAccessToken.getToken());
		}
		
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/event/full_banner?" + AppUtil.toQueryString(params);
		
		// Logs only the part before "?", so the query carrying the token stays out of the log.
		SdkLog.logInfo("full banner url:" + url.split("\\?")[0]);
        // Without the INTERNET permission no dialog opens and only a debug line is written.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.logDebug("ssjjSdkLog", "Application requires permission to access the Internet");
        } else {
        	SdkLog.logDebug("ssjjSdkLog", "dialog:" + url.split("\\?")[0]);
        	String title = LangHelper.getString("Notice");
        	loginView = new WebLoginDialog(activity, url, null);
        	loginView.showTitledDialog(title);
        }
		
	}

	public void showActivityFullBanner(final Activity activity) {
		// Asks /event/getNewsStatus whether a notice banner should show and, if so, opens it
		// through showFullBanner with the same activity.
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/event/getNewsStatus";
		
		WelvarenParameters params = new WelvarenParameters();
		params.add("client_id", SdkSession.getInstance().getClientId());
		params.add("banner_type", "notice");
		SdkSession.getInstance().addAppsFlyerParameters(activity, params);
		if (AppUtil.isTokenValid(mAccessToken)) {
			params.add("access_token", mAccessToken.getToken());
		}
		
		// Volley delivers this callback on the main thread, so showFullBanner can open its dialog
		// directly.
		VolleyHttp.getInstance().sendGet(activity, url, params, new VolleyHttp.Callback() {

			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logError("请求今日活动信息错误:" + error.getMessage());
			}

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						// optInt yields 0 when code is missing, so a reply without code is handled
						// like success.
						int code = json.optInt("code");
						
						if (code == 0) {
							JSONObject result = json.getJSONObject("content");
							// Boolean.valueOf is true only for "true" in any letter case; "1" or
							// "yes" give false.
							Boolean shouldShow = Boolean.valueOf(result.getString("show"));
							if (shouldShow) {
								SdkLog.logInfo("显示今日banner活动");
								showFullBanner(activity);
							} else {
								SdkLog.logInfo("不需要显示今日活动:" + response);
							}
						}
					} catch (Exception e) {
						SdkLog.logError("解析今日活动信息出错...");
					}
				}
			}
		});
	}
	
	public void setCloseListener(WelvarenWebViewCloseListener listener) {
		closeListener = listener;
	}
	
	public WelvarenWebViewCloseListener getCloseListener() {
		return closeListener;
	}
	
	public void showCafePage(Activity activity, String url) {
		// The url is opened as given, with no parameters added.
		if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.logDebug("ssjjSdkLog", "Application requires permission to access the Internet");
        } else {
        	SdkLog.logDebug("ssjjSdkLog", "dialog:" + url);
        	loginView = new WebLoginDialog(activity, url, null);
        	loginView.showLoginDialog(activity);
        	
        }
	}

	public void showEventPage(Context context) {
		// Builds the /event/news URL with the token-style login parameters, the client id (also
		// sent as game_id), the session server id and the device and advertising ids; the token is
		// added only when valid. Like showFullBanner, it logs only the path and needs INTERNET.
		WelvarenParameters params = new WelvarenParameters();
		params.add("client_id", SdkSession.getInstance().getClientId());
		params.add("channel_id", SdkSession.getInstance().getChannelId());
		params.add("device_id", SdkSession.getInstance().getDeviceId2(context));
		params.add("response_type", "token");
		params.add("redirect_uri", WelvarenNetConfig.getInstance().getApiUrl() + "/callback/");
		params.add("display", "mobile");
		params.add("noback", "1");
		params.add("game_id", SdkSession.getInstance().getClientId());
		params.add("server_id", SdkSession.getInstance().getServerId());
		params.add("advertising_id", KrDataCenter.getInstance().getGaid());
		params.add("android_id", SdkSession.getInstance().getAndroidId());
		SdkSession.getInstance().addAppsFlyerParameters(context, params);
		if (AppUtil.isTokenValid(mAccessToken)) {
			params.add("access_token", mAccessToken.getToken());
		}
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/event/news" + "?" + AppUtil.toQueryString(params);
		SdkLog.logInfo("EventPageUrl:" + url.split("\\?")[0]);
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.logDebug("ssjjSdkLog", "Application requires permission to access the Internet");
        } else {
        	String title = LangHelper.getString("event");
        	SdkLog.logDebug("ssjjSdkLog", "dialog:" + url.split("\\?")[0]);
        	loginView = new WebLoginDialog(context, url, null);
        	loginView.showTitledDialog(title);
        	
        }
        
	}

	public void customDialog(Context context) {

		WelvarenDialogManager.getInstance().openServicePage(context);
		
	}

	/**
	 * did 初始化监听
	 */
	public void setInitListener(com.welvaren.open.callback.SsjjHaiWaiListener listener) {
		// Must be set before init's device-id callback fires for the ids to be delivered.
		this.mInitListener = listener;
	}

	@Deprecated
	public static void setRegionAsKorea() {
		SdkLog.setArea(Area.KOREA);
	}

	/**
	 * store引导接口
	 */
	public void storePraiseGuide(Context context, Map<payType, String> guideUrl, SsjjHaiWaiListener mhaiwaiListener) {
		// Only the TSTORE entry of the map is read; a missing or empty URL sends no "url"
		// parameter.
		String oneUrl = guideUrl.get(payType.TYPE_PAY_TSTORE);
		WelvarenParameters params = new WelvarenParameters();
		if(!TextUtils.isEmpty(oneUrl)) {
			params.add("url", oneUrl);
		}
		StorePraiseHandler.showGuide(context, params, mhaiwaiListener);
	}


	public void facebookAppInvites(Activity ctx,
									FacebookWrapper.FBShareInfo sharingParam, String facebookPageId, String gameLink,
									String imgUrl, FacebookWrapper.IFacebookLikeListener likeListener,
									FacebookWrapper.IFacebookInvateListener inviteListener,
									FacebookWrapper.IFacebookSharingListener sharingListener, String roleId, String serverId) {
		FacebookWrapper.getInstance().showFacebookSharing(ctx, sharingParam, facebookPageId, gameLink, imgUrl, likeListener, inviteListener, sharingListener, roleId, serverId);
	}
	//facebook分享
	public void facebookSharing(Activity activity,FacebookWrapper.FBShareInfo mFBShareInfo, FacebookWrapper.IFacebookSharingListener mFacebookSharingListener){
		FacebookWrapper.getInstance().share(activity, mFBShareInfo, mFacebookSharingListener);
	}
	//sns分享
	public void kakaoSharing(Context activity,KakaoWrapper.kakao_link_info kakaoLinkInfo,boolean isOpenDialog){
		KakaoWrapper.link(activity, kakaoLinkInfo, isOpenDialog);
	}

	public void isRewardedVideoAvailable(AbstractAdvSDK.AdvListener listener) {
		AdvWrapper.isRewardedVideoAvailable(listener);
	}

	/**
	 * 翻译
	 * @param context
	 * @param originalContent
	 * @param listener
	 */
	public void translateContent(Context context, String originalContent,
			final WelvarenDialogListener listener) {
		TranslateCenter.getInstance().translate(context, originalContent, listener);
	}

	/**
	 * 翻译内容
	 * @param context
	 * @param originalContent
	 * @param fromLanguage  例如"ko"
	 * @param toLanguage  例如"en"
	 * @param listener
	 */
	public void translateContent(Context context, String originalContent,
			String fromLanguage, String toLanguage,
			final WelvarenDialogListener listener) {
		// TranslateCenter takes the languages before the content, so the argument order differs
		// from this method's.
		TranslateCenter.getInstance().translate(context, fromLanguage, toLanguage, originalContent, listener);
	}

	/**
	 * instagram分享
	 */
	public void instagramSharing(Activity activity,String imageUri) {
		// Scans every installed app; any package name containing "com.instagram.android" counts,
		// and the loop keeps going after a match.
		boolean isExistInstagram = false;
		final List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.contains("com.instagram.android")) {
				SdkLog.logDebug("ssjjSdkLog", "has instagram");
				isExistInstagram = true;
			}

		}
		// When that app is found the share intent targets its package; otherwise the system
		// chooser lets the user pick.
		if(isExistInstagram) {
			instaSharingIntent(activity , "com.instagram.android" , imageUri);
		} else {
			instaSharingIntent(activity , null , imageUri);
		}
	}

	private void instaSharingIntent(Activity activity , String packageName , String imageUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// The path is wrapped as a file URI; any exception from startActivity, such as no app
		// handling the intent, is caught and printed.
		Uri uri = Uri.fromFile(new File(imageUri));
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		try {
			if(packageName != null) {
				SdkLog.logDebug("ssjjSdkLog", "send intent to instagram");
				intent.setPackage(packageName);
				activity.startActivity(intent);
			} else {
				SdkLog.logDebug("ssjjSdkLog", "Broadcast the Intent.");
				activity.startActivity(Intent.createChooser(intent, "Share to"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 支付打点
	public void purchaseEvent(Context context, String productId, String revenue) {
		EventLogger.getInstance().logPurchase(context, productId, revenue);
	}

	public void eventLog(Context context, String eventName) {
		 EventLogger.getInstance().logAllPlatformsEvent(context, eventName);
	}

	public void eventFirebaseLog(Context context, String value, String eventName, String buttonValue) {
		EventLogger.getInstance().logCustomEventWithValue(context, value, eventName, buttonValue);
	}

	public void eventAFLog(Context context, String eventName) {
		EventLogger.getInstance().logAppsFlyerEvent(context, eventName);
	}

	public void eventFBLog(String eventName) {
		EventLogger.getInstance().logFbCustomEvent(eventName);
	}

	public void reportAdvEvent(String asid, String target_region, String target_user_name) {
		// Skipped until the init callback has created the server log, like the overload below.
		if(mServerLog != null)
			mServerLog.reportAdv(asid, target_region, target_user_name);
	}

	/**
	 * 广告打点
	 * @param advName
	 * @param eventType
	 * @param eventId
	 * @param placement
	 * @param extraInfo
	 */
	public void reportAdvEvent(String advName, String eventType, String eventId, String placement, String extraInfo) {
		if(mServerLog != null)
			mServerLog.reportAdvEvent(advName, eventType, eventId, placement, extraInfo);
	}

	public void finishGuideEvent(Context context, String value) {
		EventLogger.getInstance().logFinishGuide(context, value);
	}

	public void openGameCafe(Activity activity, String url) {

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// When no app can open the URL, nothing happens.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}

	}

	public void openGameStrategy(Activity activity, String url) {

		// A null or empty URL is ignored.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		WebViewActivity.start(activity, url);

	}

	public void onCreate() {
	}

	public void versionUpdate(Activity activity, UpdateListener listener) {
		// Each call creates a fresh AppUpdater for the current API URL and checks for updates
		// under the session client id.
		mUpdateManager = new AppUpdater(activity, listener, WelvarenNetConfig.getInstance().getApiUrl());
		mUpdateManager.checkUpdate(SdkSession.getInstance().getClientId());
	}

	public void showAdv(String pointName, final AbstractAdvSDK.AdvListener listener) {
		AdvWrapper.show(pointName, listener);
	}
}
