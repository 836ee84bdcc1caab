/*
 * Runs sign-in against the SDK's HTTP API for guest, account, Google and Apple-token logins, plus
 * account-ID and password recovery and the URL for a login web view. Each login method builds
 * WelvarenParameters, sends a GET through VolleyHttp and passes the raw JSON reply to
 * handleLoginResponse. handleLoginResponse stores the access token, logs register and login
 * events, writes suid, autoStr, didauth, bindstatus and randstatus, then reports to the
 * WelvarenDialogListener. The singleton keeps one Context from setContext, which the login,
 * recovery and save methods read, so setContext must run before them. Values this class saves
 * itself go to the private "welvaren_infos" SharedPreferences file.
 */
package com.welvaren.kr.login.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welvaren.data.KrDataCenter;
import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.R;
import com.welvaren.kr.analytics.EventLogger;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.VolleyHttp;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.tstore.AppUtil;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.open.wrapper.GooglePlayWrapper;
import com.welvaren.util.crypto.CryptoUtil;
import com.welvaren.util.prefs.PrefsWriter;
import com.welvaren.util.ToastUtils;
import com.welvaren.util.LoginStats;
import com.welvaren.kr.login.params.ParamStore;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.callback.LoginResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginCoordinator {
	/**
	 * Created lazily on first getInstance; that method is synchronized, so concurrent first calls
	 * still share one object.
	 */
	private static LoginCoordinator instance = null;
	/**
	 * Stays null until setContext is called; server calls, toasts, resource lookups and prefs
	 * writes here all read it.
	 */
	private Context context;

	public static synchronized LoginCoordinator getInstance(){
		if(instance == null) instance = new LoginCoordinator();
		return instance;
	}

	/**
	 * Package-private, so code outside this package obtains the object only through getInstance.
	 */
	LoginCoordinator(){}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	/**
	 * Expects a reply shaped as {"code", "content"}. It succeeds only when code is 0 and the token
	 * parsed from the content object passes AppUtil.isTokenValid. On every other outcome the
	 * listener gets onWelvarenException: with the server's content text, also shown as a toast,
	 * when the reply has "content", otherwise with the fixed G0 message.
	 */
	private void handleLoginResponse(String response, final String loginType, 
									 final WelvarenDialogListener listener) {
		try {
			JSONObject jsonRet = new JSONObject(response);
			int code = jsonRet.optInt("code");
			if (code == 0) {
				// getJSONObject throws when "content" is missing or is not an object, so such a
				// reply goes to the catch block and reports the G0 exception.
				JSONObject jsonContent = jsonRet.getJSONObject("content");
	
				Bundle values = AppUtil.parseBundle(jsonContent);
				if (values != null) {
					SdkLog.logDebug("ssjjSdkLog", loginType + " login content received");
				
					// The token is stored before the check below because that check reads it back
					// through Welvaren.getAccessToken().
					Welvaren.setAccessToken(values.getString("access_token"), values.getString("expires_in"));
					
					// The token checked here is the one stored just above, which is why
					// setAccessToken must come first.
					if(AppUtil.isTokenValid(Welvaren.getAccessToken())){
						SdkLog.logInfo("fromRegister:" + values.getString("fromRegister"));
						SdkLog.logInfo("gameRegister:" + values.getString("gameRegister"));
						// Each flag is compared as "1".equals(...), so a missing key
						// (Bundle.getString gives null) only skips that event. The game-level
						// register event is logged first, then the platform register event, and
						// the login event is logged on every success.
						if ("1".equals(values.getString("gameRegister"))) {
							EventLogger.getInstance().logRegisterGame(context, values.getString("username"));
							SdkLog.logInfo(loginType + "游戏维度注册事件");
						}
						if ("1".equals(values.getString("fromRegister"))) {
							EventLogger.getInstance().logRegister(context, values.getString("username"));
							SdkLog.logInfo(loginType + "平台维度注册事件");
						}
						EventLogger.getInstance().logLogin(context);
						SdkLog.logInfo(loginType + "登录事件");
						String suid = values.getString("suid");
						String autoStr = values.getString("autoStr"); 
						String targetServerId = values.getString("targetServerId");
						// "ssjjsylocaldeviceid" acts as a first-activation marker. On the first
						// successful login of this install it is unset: "actived" is written and
						// the server's targetServerId is passed through. On every later login,
						// targetServerId in the bundle is replaced with "-1".
						String deviceId = context.getSharedPreferences("welvaren_infos",Context.MODE_PRIVATE).getString("ssjjsylocaldeviceid", "");
						if ("actived".equals(deviceId)) {
							values.putString("targetServerId", "-1");
						} else {
							saveDeviceId("actived");
							values.putString("targetServerId", targetServerId);
						}
						// The session suid and the local values below are written before the
						// listener is told, so its onComplete handler can already read them.
						Welvaren.getInstance().setSuid(suid);
						saveLocalToken(autoStr);
						saveDidAuth(values.getString("didauth"));
						//保存当前账号的bindStatus
						saveBindStatus(values.getString("bindstatus"));
						
						//保存随机指令状态
						saveRandStatus(values.getString("randstatus"));
						
						// Starts from the generic success text and lets the switch choose a text
						// for the login type. Unknown types keep the generic text, and "4399" maps
						// to that same text.
						String logininfo = context.getResources().getString(R.string.tv_ssjj_login_successful);
						switch (loginType) {
						case "guest":
							logininfo = context.getResources().getString(R.string.tv_guest_login_successful);
							break;
						case "google":
							logininfo = context.getResources().getString(R.string.tv_google_login_successful);
							break;
						case "ios":
							logininfo = context.getResources().getString(R.string.tv_ios_login_successful);
							break;
						case "4399":
							logininfo = context.getResources().getString(R.string.tv_ssjj_login_successful);
							break;
						default:
							break;
						}
						
						// The toast appends the username. The listener then gets the whole bundle,
						// including the targetServerId rewritten above.
						ToastUtils.showToast(context, logininfo + " " + values.getString("username"));
						if (listener != null)
							listener.onComplete(values);
					}else{
						SdkLog.logDebug("ssjjSdkLog", "Failed to receive access token");
						// Token invalid after code 0: a text "content" value is reported to the
						// listener. Since content held an object here, getString returns that
						// object's JSON text.
						if(jsonRet.has("content")){
							if (listener != null) {
								ToastUtils.showToast(context, jsonRet.getString("content"));
								listener.onWelvarenException(new WelvarenException(jsonRet.getString("content")));
							}
						}else{
							if (listener != null) {
								listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
							}
						}
					}
				}
			}else{
				// Non-zero code: the server's message travels in "content" and is toasted only
				// when a listener is present.
				if(jsonRet.has("content")){
					if (listener != null) {
						ToastUtils.showToast(context, jsonRet.getString("content"));
						listener.onWelvarenException(new WelvarenException(jsonRet.getString("content")));
					}
				}else{
					if (listener != null) {
						listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
					}
				}
			}
		} catch (Exception e){
			// Catches every exception from the try block: JSON errors, a missing "code" path
			// value, and also exceptions thrown by the save steps or by the listener's own
			// callbacks.
			SdkLog.logError("解析登录信息出错...");
			ToastUtils.showToast(context, context.getResources().getString(R.string.tv_params_parse_failed));
			if (listener != null) {
				listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
			}
		}
	}
	
	/**
	 * 保存当前登录返回的bindStatus
	 * */
	private void saveBindStatus(String bindStatus) { 
		// This writes to the same "welvaren_infos" file as the other save methods.
		PrefsWriter.putString(context, "welvaren_infos",
				"ssjjsylocalbindstatus", bindStatus);
		SdkLog.logDebug("ssjjSdkLog", "bindStatus: " + bindStatus);
	}
	
	/**
	 * Writes through PrefsWriter to the same file and key prefix as saveBindStatus. A null value
	 * from a reply without "randstatus" is passed on as is.
	 */
	private void saveRandStatus(String randStatus) {
		PrefsWriter.putString(context, "welvaren_infos",
				"ssjjsylocalrandstatus", randStatus);
		SdkLog.logDebug("ssjjSdkLog", "randStatus: " + randStatus);
	}
	
	/**
	 * 存储当前临时token
	 * @param access token value
	 */
	private void saveLocalToken(String access) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a read straight after this sees the new value.
		context.getSharedPreferences("welvaren_infos",
						Context.MODE_PRIVATE).edit()
				.putString("ssjjsylocalstring", access)
				.apply();
			SdkLog.logDebug("ssjjSdkLog", "setLocalSavedToken: saved");
    }
	
	/**
	 * 存储当前Saved手机Id
	 * @param deviceId DeviceId
	 */
	private void saveDeviceId(String deviceId) {
		// Only called with "actived" in this class; handleLoginResponse compares against that
		// exact string.
		context.getSharedPreferences("welvaren_infos",
						Context.MODE_PRIVATE).edit()
				.putString("ssjjsylocaldeviceid", deviceId)
				.apply();
		SdkLog.logDebug("ssjjSdkLog", "setLocalSavedDeviceId: "+ deviceId);
    }

	/**
	 * 游客登录告警弹窗
	 */
	public void showGuestWarningDialog(final Activity activity,final WelvarenDialogListener listener){
		// The Korean text warns that a guest account's data is not protected and cannot later be
		// linked. Confirm starts guest login with the same listener, and cancel returns to the
		// login selection screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("구글 혹은 애플계정으로 접속하지 않아 게스트계정으로 접속하게됩니다.\n게스트계정사용시 계정정보의 안전을 보장하지 않습니다.\n※또한, 이미 사용된적있는 어떠한 계정으로의 연동도 불가능합니다.\n※게스트계정 접속 후 계정연동이 아닌 계정전환시 계정정보의 연동이 불가능합니다.");
		builder.setTitle("경고");
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//游客登录
				WelvarenLoginWrapper.guestLogin(listener);
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//返回登录界面
				WelvarenDialogManager.getInstance().showSelectLogin();
			}
		});
		// The dialog keeps the default cancelable setting, so dismissing it with back runs neither
		// button handler and the listener is not called.
		builder.create().show();
	}

	/**
	 * Unlike the other logins, this one adds no parameters itself; url and requestParams are sent
	 * exactly as the caller built them. Any reply body is passed to handleLoginResponse as the
	 * "google" type.
	 */
	public void googleLogin(final Activity activity, String url, WelvarenParameters requestParams, final WelvarenDialogListener listener) {
		VolleyHttp.getInstance().sendGet(context,url,requestParams, new VolleyHttp.Callback() {
			@Override
			public void onSuccess(String response) {
				SdkLog.logDebug("ssjjSdkLog","GooglePlus Login completed");
				handleLoginResponse(response, "google", listener);
			}

			@Override
			public void onFailure(VolleyError error) {
				// A 401 reply signs out of Google and clears the saved Google token before
				// reporting. The listener then gets onError with code 401 rather than
				// onWelvarenException. Any other failure goes to onWelvarenException.
				if(null != error && null != error.networkResponse && 401 == error.networkResponse.statusCode){
					//google账户被封禁
					GooglePlayWrapper.getInstance().gpLogout(activity);
					GooglePlayWrapper.getInstance().cleanGoogleLocalSaveToken();
					ToastUtils.showToast(context, LangHelper.getString("forbid_google_account_message") + "ErrorCode:401");
					if(null != listener){
						listener.onError(new DialogError(LangHelper.getString("forbid_google_account_message"), 401, ""));
					}
				}else{
					if (null != listener)
						listener.onWelvarenException(new WelvarenException(error.getMessage()));
				}
			}
		});
	}

	/**
	 * Opens nothing itself. It builds the login page URL and returns it in a ParamStore under
	 * "webViewUrl" with LoginCode.getCode5(), and the caller is expected to load it. The redirect
	 * target is the API's "/callback/" path, with response_type "token".
	 */
	public void openLoginWebView(Context activity,String baseUrl, final LoginResultCallback callback){
		final String url = WelvarenNetConfig.getInstance().getApiUrl() + "/callback/";
		WelvarenParameters parameters = new WelvarenParameters();
		parameters.add("client_id", SdkSession.getInstance().getClientId());
		parameters.add("channel_id", SdkSession.getInstance().getChannelId());
		parameters.add("device_id", SdkSession.getInstance().getDeviceId2(activity));
		parameters.add("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
		parameters.add("response_type", "token");
		parameters.add("redirect_uri", url);
		parameters.add("display", "mobile");
		parameters.add("noback", "1");
		parameters.add("advertising_id", KrDataCenter.getInstance().getGaid());
		parameters.add("android_id", SdkSession.getInstance().getAndroidId());
		SdkSession.getInstance().addAppsFlyerParameters(activity,parameters);
		// The current access token is added only when it is still valid, so a first login sends
		// none.
		if(AppUtil.isTokenValid(Welvaren.getAccessToken())){
			parameters.add("access_token", Welvaren.getAccessToken().getToken());
		}
		// The full query is appended here, while the debug lines below log only baseUrl.
		final String dialogUrl = baseUrl + AppUtil.toQueryString(parameters);
		SdkLog.logDebug("ssjjSdkLog","dialogurl:"+baseUrl);
		// Without the INTERNET permission the method only logs, and the callback is never invoked.
		if(activity.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
			SdkLog.logDebug("ssjjSdkLog","Application requires permission to access the Internet");
		}else{
			SdkLog.logDebug("ssjjSdkLog","dialog:"+baseUrl);
			ParamStore store = new ParamStore();
			store.putString("webViewUrl",dialogUrl);
			callback.onLoginResult(LoginCode.getCode5(),"打开WebView",store);
		}
	}
    
    /**
     * 保存当前didauth
     * @param didAuth didauth
     */
    private void saveDidAuth(String didAuth) {
		context.getSharedPreferences(
				"welvaren_infos",
				Context.MODE_PRIVATE).edit()
				.putString("ssjjsylocaldidauth", didAuth)
				.apply();
        SdkLog.logDebug("ssjjSdkLog", "PREFER_DATA_LOCAL_SAVED_DIDAUTH: saved");
    }

	/**
	 * Asks the server for the account IDs tied to this device. The did is encrypted with
	 * CryptoUtil under a fixed public key; if encryption throws, the request still goes out
	 * without "did". Each answer uses LoginCode.getCode306() with "accountIdList" in the
	 * ParamStore.
	 */
	public void findAccountId(final LoginResultCallback callback) {
		final String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/do_find_id";
		WelvarenParameters parameters = new WelvarenParameters();
		try{
			Log.i("ssjjSdkLog","Method: findAccountId, did = : "+ KrDataCenter.getInstance().getDid());
			parameters.add("did",CryptoUtil.encrypt(KrDataCenter.getInstance().getDid(),CryptoUtil.parseKey("MIGfMA0GCSuLXDg2XRBDTPOFH7XIFKEXaTJNqXIxxsbdGQQb6/mjUeoAYf9uzuf2wZH6VQ3LYDFXQW/WY9llcUt7hlqeiUIlTJQXMsAGcbe7Od8WdeLRnIYjPuNQo4Qofzu37FCUE9rMQZrreHj28gCujRQdG9Sa2dDm/Ts2PedtP6e1j5i+TaFHGiQF/3PrwU0I5faWh3TlR57XaITTZOVW")));
		}catch(Exception e){
			e.printStackTrace();
		}
		parameters.add("os","android");
		VolleyHttp.getInstance().sendGet(context,url, parameters, new VolleyHttp.Callback(){
			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logError("请求找回账号ID信息错误:"+error.getMessage());
				callback.onLoginResult(LoginCode.getCode306(),"找回账号回调",null);
			}

			@Override
			public void onSuccess(String response) {
				// A null body produces no callback.
				if (response != null) {
					try {
						JSONObject jsonRet = new JSONObject(response);
						// A reply without "code" produces no callback; a parse error or a network
						// failure answers with no params.
						if (jsonRet.has("code")) {
							int code = jsonRet.optInt("code");
							//code == 0&&有content时
							if(code == 0) {
								// For example, {"code":0,"content":["a1","b2"]} yields the list
								// ["a1","b2"]. Code 0 without "content" produces no callback.
								if (jsonRet.has("content")) {
									JSONArray jsonArray = jsonRet.getJSONArray("content");
									List<String> accountIdList = new ArrayList<>();
									for (int i = 0; i < jsonArray.length(); ++i) {
										accountIdList.add(jsonArray.getString(i));
									}
									ParamStore store = new ParamStore();
									store.putObject("accountIdList",accountIdList);
									callback.onLoginResult(LoginCode.getCode306(),"找回账号回调",store);
								}
							}else{
								//code != 0
								if(jsonRet.has("content")){
									List<String> accountIdList = new ArrayList<>();
									accountIdList.add(jsonRet.getString("content"));
									ParamStore store = new ParamStore();
									store.putObject("accountIdList",accountIdList);
									callback.onLoginResult(LoginCode.getCode306(),"找回账号回调",store);
								}
							}
						}
					} catch (Exception e) {
						SdkLog.logError("解析找回账号ID信息出错...");
						callback.onLoginResult(LoginCode.getCode306(),"找回账号回调",null);
					}
				}
			}
		});
	}

	/**
	 * Sends the shared login parameters. "did_auth" is removed and re-added as an empty string, so
	 * this request always carries an empty did_auth whatever addLoginParameters set.
	 */
	public void guestLogin(final WelvarenDialogListener listener) {
		final String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/direct_login";
		WelvarenParameters parameters = new WelvarenParameters();
		SdkSession.getInstance().addLoginParameters(context,parameters);
		// Seconds since the epoch, for example 12345678901 ms gives "12345678". The same string
		// goes into "time" and into AppUtil.sign, so the two values match.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		parameters.remove("did_auth");
		parameters.add("did_auth", "");
		parameters.add("time",timestamp);
		parameters.add("serverId",SdkSession.getInstance().getServerId());
		parameters.add("sign",AppUtil.sign(timestamp));
		// autoStr here is the session's temporary token, which is separate from the autoStr value
		// handleLoginResponse saves from the reply.
		parameters.add("autoStr",SdkSession.getInstance().getTempToken());
		VolleyHttp.getInstance().sendGet(context,url, parameters, new VolleyHttp.Callback() {
					@Override
					public void onFailure(VolleyError error) {
						SdkLog.logError("请求登录信息错误:"+error.getMessage());
						if (listener != null) {
							listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
						}
					}

					@Override
					public void onSuccess(String response) {
						// The login date is saved on any HTTP success, before the reply is parsed,
						// so a reply the server marks as failed still records it.
						LoginStats.saveLoginDate(context);
						SdkLog.logError("guest 登录成功:");
						handleLoginResponse(response, "guest", listener);
					}
				});
	}

	/**
	 * Both the did and the account ID are encrypted with the same fixed key as in findAccountId.
	 * If either encryption throws, the request is sent with whichever fields were already added.
	 */
	public void findPassword(String accountId ,final LoginResultCallback callback) {
		final String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/do_find_pwd";
		WelvarenParameters parameters = new WelvarenParameters();
		try{
			Log.i("ssjjSdkLog","Method: findAccountId, did = : "+ KrDataCenter.getInstance().getDid());
			parameters.add("did",CryptoUtil.encrypt(KrDataCenter.getInstance().getDid(),CryptoUtil.parseKey("MIGfMA0GCSuLXDg2XRBDTPOFH7XIFKEXaTJNqXIxxsbdGQQb6/mjUeoAYf9uzuf2wZH6VQ3LYDFXQW/WY9llcUt7hlqeiUIlTJQXMsAGcbe7Od8WdeLRnIYjPuNQo4Qofzu37FCUE9rMQZrreHj28gCujRQdG9Sa2dDm/Ts2PedtP6e1j5i+TaFHGiQF/3PrwU0I5faWh3TlR57XaITTZOVW")));
			parameters.add("user_name",CryptoUtil.encrypt(accountId,CryptoUtil.parseKey("MIGfMA0GCSuLXDg2XRBDTPOFH7XIFKEXaTJNqXIxxsbdGQQb6/mjUeoAYf9uzuf2wZH6VQ3LYDFXQW/WY9llcUt7hlqeiUIlTJQXMsAGcbe7Od8WdeLRnIYjPuNQo4Qofzu37FCUE9rMQZrreHj28gCujRQdG9Sa2dDm/Ts2PedtP6e1j5i+TaFHGiQF/3PrwU0I5faWh3TlR57XaITTZOVW")));
		}catch(Exception e){
			e.printStackTrace();
		}
		parameters.add("os","android");
		VolleyHttp.getInstance().sendGet(context,url, parameters, new VolleyHttp.Callback(){
			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logError("请求找回账号密码信息错误:"+error.getMessage());
			}

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					try {
						JSONObject jsonRet = new JSONObject(response);
						// Any reply with "content", whatever its code, is passed on as
						// "accountPasswordMsg" with LoginCode.getCode307(). A reply without
						// "content" produces no callback.
						if (jsonRet.has("content")) {
							ParamStore store = new ParamStore();
							store.putString("accountPasswordMsg",jsonRet.getString("content"));
							callback.onLoginResult(LoginCode.getCode307(),"找回密码回调",store);
						}
					} catch (Exception e) {
						SdkLog.logError("解析找回账号密码信息出错...");
					}
				}
			}
		});
	}

	/**
	 * Unlike guestLogin, this keeps the did_auth from addLoginParameters. The login ID and the
	 * password are both encrypted before sending, and success is handled as the "4399" type, which
	 * shows the generic success text.
	 */
	public void accountLogin(String loginId ,String password, final WelvarenDialogListener listener) {
		final String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/login";
		WelvarenParameters parameters = new WelvarenParameters();
		SdkSession.getInstance().addLoginParameters(context,parameters);
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		parameters.add("time",timestamp);
		parameters.add("serverId",SdkSession.getInstance().getServerId());
		parameters.add("sign",AppUtil.sign(timestamp));
		try{
			parameters.add("user_id",CryptoUtil.encrypt(loginId,CryptoUtil.parseKey("MIGfMA0GCSuLXDg2XRBDTPOFH7XIFKEXaTJNqXIxxsbdGQQb6/mjUeoAYf9uzuf2wZH6VQ3LYDFXQW/WY9llcUt7hlqeiUIlTJQXMsAGcbe7Od8WdeLRnIYjPuNQo4Qofzu37FCUE9rMQZrreHj28gCujRQdG9Sa2dDm/Ts2PedtP6e1j5i+TaFHGiQF/3PrwU0I5faWh3TlR57XaITTZOVW")));
			parameters.add("password",CryptoUtil.encrypt(password,CryptoUtil.parseKey("MIGfMA0GCSuLXDg2XRBDTPOFH7XIFKEXaTJNqXIxxsbdGQQb6/mjUeoAYf9uzuf2wZH6VQ3LYDFXQW/WY9llcUt7hlqeiUIlTJQXMsAGcbe7Od8WdeLRnIYjPuNQo4Qofzu37FCUE9rMQZrreHj28gCujRQdG9Sa2dDm/Ts2PedtP6e1j5i+TaFHGiQF/3PrwU0I5faWh3TlR57XaITTZOVW")));
		}catch(Exception e){
			e.printStackTrace();
		}
		VolleyHttp.getInstance().sendGet(context,url, parameters, new VolleyHttp.Callback() {
					@Override
					public void onFailure(VolleyError error) {
						SdkLog.logError("请求登录信息错误:"+error.getMessage());
						if (listener != null) {
							listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
						}
					}

					@Override
					public void onSuccess(String response) {
						SdkLog.logError("4399 登录成功:");
						handleLoginResponse(response, "4399", listener);
					}
				});
	}

	/**
	 * ios登录
	 * @param identityToken
	 * @param authorizationCode
	 * @param bindtmp
	 * @param listener
	 */
	public void iosLoginByToken(String identityToken, String authorizationCode, boolean bindtmp, final WelvarenDialogListener listener) {
		// Exchanges the Apple identity token and authorization code for an SDK session.
		final String baseUrl = WelvarenNetConfig.getInstance().getApiUrl()
				+ "/user/login_apple_by_token";

		SdkLog.logInfo("ios login token received");
		WelvarenParameters requestParams = new WelvarenParameters();
		SdkSession.getInstance().addLoginParameters(context,requestParams);
		requestParams.add("identityToken", identityToken);
		requestParams.add("authorizationCode", authorizationCode);

		// "bind_tmp_user" is always sent as "yes" or "no". Only for "yes" is the current access
		// token attached as "oauth_token", so that session must exist before binding.
		requestParams.add("bind_tmp_user", bindtmp ? "yes" : "no");
		if(bindtmp) {
			requestParams.add("oauth_token", Welvaren.getInstance().getAccessToken().getToken());
		}

		VolleyHttp.getInstance().sendGet(context,baseUrl,requestParams, new VolleyHttp.Callback() {
			@Override
			public void onSuccess(String response) {
				SdkLog.logError("ios 登录成功:");
				handleLoginResponse(response, "ios", listener);
			}

			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logError("请求登录信息错误:"+error.getMessage());
				if (listener != null) {
					listener.onWelvarenException(new WelvarenException("Failed to receive access token.(CODE=G0)"));
				}
			}
		});
	}
}
