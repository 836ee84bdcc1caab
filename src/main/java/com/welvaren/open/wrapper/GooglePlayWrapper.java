/*
 * Wraps Google sign-in behind one shared instance. gpInit checks for Play services and the Play
 * Games app, then builds and connects an account API client and, when the games app is present, a
 * games sign-in client and a second API client. The login and bind methods sign out first and then
 * launch a sign-in intent with a request code. The host activity must forward the result to
 * gpOnActivityResult, which reads the account, adds its id token and email to the session login
 * parameters, and passes them to LoginCoordinator for the server call. Call gpInit before the
 * sign-in methods, because they read the context and clients it sets.
 */
package com.welvaren.open.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.core.LoginCoordinator;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.ToastUtils;
import com.welvaren.util.prefs.PrefsWriter;

public class GooglePlayWrapper {
	private static GooglePlayWrapper mSelf = null;
	/**
	 * Request codes for startActivityForResult. gpOnActivityResult treats all four as sign-in
	 * results: 1 and 3 mark a bind, and 2 and 3 take the games path.
	 */
	public static final int RC_ACCOUNT_SIGN_IN = 0;
	public static final int RC_ACCOUNT_BIND = 1;
	public static final int RC_GAME_SIGN_IN = 2;
	public static final int RC_GAME_ACCOUNT_BIND = 3;
	private static final int RC_RECORDING = 10003;
	/**
	 * Error code carried by every WelvarenException this class reports; the G1, G2 and G3 tags in
	 * the message tell the failure points apart.
	 */
	public static final int GOOGLE_EXCEPTION_CODE = -111;
	private Context mContext;
	/**
	 * Set only when the package lookups succeed and false otherwise; the games flag gates popups
	 * and the game login check.
	 */
	private boolean hasGooglePlayInstalled = false;
	private boolean hasGooglePlayGameInstalled=false;
	private boolean mIntentInProgress;

	/**
	 * Creates the instance lazily; the method is synchronized so concurrent first calls can't
	 * create two.
	 */
	public static synchronized GooglePlayWrapper getInstance() {
		if (mSelf == null) {
			mSelf = new GooglePlayWrapper();
		}

		return mSelf;
	}

	private static final int RC_REQUEST = 10001;
	private static final int REQUEST_INVITE = 10002;
	private GoogleApiClient mGoogleApiClient = null;
	private GoogleApiClient mGoogleGameApiClient = null;
	private GoogleSignInClient mGameSignInClient = null;
	private GoogleSignInOptions mSignInOptions;
	private GoogleSignInOptions mGameSignInOptions;

	/**
	 * Shared by both API clients. It only logs, so this class keeps no connection state of its own
	 * and asks the clients directly when it needs it.
	 */
	GoogleApiClient.ConnectionCallbacks gpConnectionCallBack = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnectionSuspended(int i) {
			SdkLog.logDebug("ssjjSdkLog", "gp connection suspended");
		}

		@Override
		public void onConnected(@Nullable Bundle bundle) {
			SdkLog.logDebug("ssjjSdkLog", "gp connected, " + bundle);
		}
	};

	GoogleApiClient.OnConnectionFailedListener gpConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(@NonNull ConnectionResult result) {
			SdkLog.logDebug("ssjjSdkLog", "gp connection failed, " + result);
		}
	};

	/**
	 * Keeps the context for later preference and session calls. getPackageInfo throws
	 * NameNotFoundException when Play services are missing; the catch then shows a toast and
	 * leaves every client null. The games check runs only inside the success branch, so the games
	 * clients are never built without Play services.
	 */
	public void gpInit(Context appContext) {
		mContext = appContext;

		try {
			if (null != mContext.getPackageManager().getPackageInfo(
					"com.google.android.gms", PackageManager.GET_SIGNATURES)) {
				Log.d("ssjjSdkLog", "Good, intalled google play services");
				hasGooglePlayInstalled = true;
				pgGameInit();
				SdkLog.logDebug("ssjjSdkLog", "google oauth client id = "
						+ AppUtil.getMetaData(mContext,
								"com.welvaren.google.oauthclientid"));

				// Asks for the email and an id token for the OAuth client id read from manifest
				// meta-data; that id token is what gpOnActivityResult later sends to the server.
				mSignInOptions = new GoogleSignInOptions.Builder(
						GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
								.requestIdToken(AppUtil.getMetaData(mContext,
										"com.welvaren.google.oauthclientid"))
								.build();

				mGoogleApiClient = new GoogleApiClient.Builder(mContext)
						.addConnectionCallbacks(gpConnectionCallBack)
						.addOnConnectionFailedListener(
								gpConnectionFailedListener)
						.addApi(Auth.GOOGLE_SIGN_IN_API, mSignInOptions)
						.build();

				// connect is asynchronous. gpLogout and gpUnlink check isConnected and only log if
				// the connection is not up yet.
				mGoogleApiClient.connect();

				SdkLog.logDebug("ssjjSdkLog", "google play wrapper initialized");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("ssjjSdkLog",
					"Google Play services is missing. MSG = " + e.getMessage());
			ToastUtils.showToast(mContext,
					LangHelper.getString("gp_not_install"));
		}
	}


	/**
	 * Called only from gpInit after Play services are found. A missing games app is just logged,
	 * which leaves the games flag false and the games fields null.
	 */
	private void pgGameInit(){
		try {
			if (null != mContext.getPackageManager().getPackageInfo(
					"com.google.android.play.games", PackageManager.GET_SIGNATURES)) {
				SdkLog.logDebug("ssjjSdkLog", "Google Play Game已安装");
				hasGooglePlayGameInstalled =true;

				// The same email and id token request as the account options, but built on the
				// games default sign-in.
				mGameSignInOptions =
						new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
								.requestEmail()
								.requestIdToken(AppUtil.getMetaData(mContext,
										"com.welvaren.google.oauthclientid"))
								.build()	;
				mGameSignInClient = GoogleSignIn.getClient(mContext,
						mGameSignInOptions);

				mGoogleGameApiClient = new GoogleApiClient.Builder(mContext)
						.addConnectionCallbacks(gpConnectionCallBack)
						.addOnConnectionFailedListener(
								gpConnectionFailedListener)
						.addApi(Auth.GOOGLE_SIGN_IN_API, mGameSignInOptions)
						.build();

				mGoogleGameApiClient.connect();

			}
		} catch (PackageManager.NameNotFoundException e) {
			SdkLog.logDebug("ssjjSdkLog", "Google Play Game未安装");
		}
	}


	/**
	 * Signs out both clients before starting the account sign-in intent. The sign-outs are
	 * asynchronous and may still be pending when the intent starts. The result comes back under
	 * RC_ACCOUNT_SIGN_IN.
	 */
	public void gpLogin(Activity act) {
		if (null != mGoogleApiClient) {
			gpLogout(act);
			SdkLog.logDebug("ssjjSdkLog", "google play wrapper login");
			act.startActivityForResult(
					Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
					RC_ACCOUNT_SIGN_IN);
		} else {
			SdkLog.logDebug("ssjjSdkLog", "null == mGoogleApiClient");
		}
	}

	//海外渠道账号绑定
	public void gpBind(Activity act) {
		// The same flow as gpLogin but under RC_ACCOUNT_BIND, so gpOnActivityResult adds the
		// current access token and the bind flag to the request. Here the sign-out runs even when
		// the account client is null.
		SdkLog.logInfo("进行Google Account绑定...");

		gpLogout(act);

		if (null != mGoogleApiClient) {
			SdkLog.logDebug("ssjjSdkLog", "google play wrapper login");
			act.startActivityForResult(
					Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
					RC_ACCOUNT_BIND);
		} else {
			SdkLog.logDebug("ssjjSdkLog", "null == mGoogleApiClient");
		}
	}


	/**
	 * Skips the account client and starts the games sign-in intent under RC_GAME_ACCOUNT_BIND.
	 */
	public void gpGameBind(Activity act){
		SdkLog.logInfo("进行Google Game绑定...");

		gpLogout(act);

		InteractiveSignInGoogle(act,RC_GAME_ACCOUNT_BIND);

	}

	/**
	 * Signs out the account client only while it is connected, then always attempts the games
	 * sign-out, which returns early without an activity or a games client.
	 */
	public void gpLogout(Activity activity) {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						SdkLog.logDebug("ssjjSdkLog", "google logout result = " + status);
					}
				});

			} else {
				SdkLog.logDebug("ssjjSdkLog", "GoogleApiClient is disconnected !!");
			}
		}
		gpGamesignOut(activity);
	}

	public void gpGamesignOut(Activity activity){
		if(activity == null || mGameSignInClient == null){
			return;
		}

		// These listeners are bound to the activity, so the Tasks API removes them when the
		// activity stops, and a late result is then not logged.
		mGameSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				SdkLog.logInfoWithTag("gpGameSignOut","登出成功");
			}
		}).addOnFailureListener(activity, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				SdkLog.logInfoWithTag("gpGameSignOut","登出失败，" + e.getMessage());

			}
		});

	}



	/**
	 * Disconnects each client only when it is fully connected; a client that is still connecting
	 * is left alone.
	 */
	public void gpRelease() {
		if (null != mGoogleApiClient) {
			if (mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.disconnect();
			}
		}

		if(null != mGoogleGameApiClient){
			if (mGoogleGameApiClient.isConnected() && !mGoogleGameApiClient.isConnecting()) {
				mGoogleGameApiClient.disconnect();
			}
		}
	}

	/**
	 * Revokes the app's access on each connected client, which goes further than sign-out. A
	 * client that is not connected is only logged.
	 */
	public void gpUnlink() {
		if (null != mGoogleApiClient) {
			if (mGoogleApiClient.isConnected()) {
				Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
						new ResultCallback<Status>() {
							@Override
							public void onResult(@NonNull Status status) {
								SdkLog.logDebug("ssjjSdkLog", "google revoke access result = " + status);
							}
						});
			} else {
				SdkLog.logDebug("ssjjSdkLog", "GoogleApiClient is disconnected !!");
			}

		}

		if (null != mGoogleGameApiClient) {
			if (mGoogleGameApiClient.isConnected()) {
				Auth.GoogleSignInApi.revokeAccess(mGoogleGameApiClient).setResultCallback(
						new ResultCallback<Status>() {
							@Override
							public void onResult(@NonNull Status status) {
								SdkLog.logDebug("ssjjSdkLog", "google game revoke access result = " + status);
							}
						});
			} else {
				SdkLog.logDebug("ssjjSdkLog", "GoogleGameApiClient is disconnected !!");
			}

		}
	}

	public void gpOnActivityResult(final Activity act, int requestCode,
			int resultCode, Intent data, final WelvarenDialogListener listener) {

		// A non-OK result code is only logged; whether the data intent and account are present
		// decides the outcome below.
		if (requestCode == RC_ACCOUNT_SIGN_IN
				|| requestCode == RC_GAME_SIGN_IN
				|| requestCode == RC_ACCOUNT_BIND
				|| requestCode == RC_GAME_ACCOUNT_BIND) {

			if (resultCode != Activity.RESULT_OK) {
				SdkLog.logDebug("ssjjSdkLog", "google signIn result is not OK !");
			}
			mIntentInProgress = false;
			
			// No data ends with CODE=G1, and data without an account ends with CODE=G2; both go to
			// the listener when one is given.
			if (null != data) {
				GoogleSignInResult result = Auth.GoogleSignInApi
						.getSignInResultFromIntent(data);
				SdkLog.logDebug("ssjjSdkLog",
						"google signin result = " + result.getStatus());

				GoogleSignInAccount acct = result.getSignInAccount();
				if(acct != null){

					// A games sign-in attaches Play Games popups to the activity window, while a
					// games bind only obtains a games client.
					if( requestCode == RC_GAME_SIGN_IN){
						showGoogleGameWindow(act,acct);
					}else if(requestCode == RC_GAME_ACCOUNT_BIND){
						if (hasGooglePlayGameInstalled) {
							if (act != null && acct != null) {
								Games.getGamesClient(act, acct);

							}
						}
					}

					String token = acct.getIdToken();
					String email = acct.getEmail();

					SdkLog.logDebug("ssjjSdkLog", "google play login info token length = " + token.length());
					SdkLog.logDebug("ssjjSdkLog", "google play login info email = " + email);

					WelvarenParameters params = new WelvarenParameters();

					// Session parameters go in first. Any key they share with token or email is
					// then overwritten by add, which keeps that key's first position.
					SdkSession.getInstance().addLoginParameters(mContext,
							params);

					params.add("token", token);
					params.add("email", email);

					// Bind requests also send the current access token, so Welvaren must already
					// hold one.
					if(requestCode == RC_ACCOUNT_BIND
							|| requestCode == RC_GAME_ACCOUNT_BIND){
						params.add("bind_tmp_user", "yes");
						params.add("oauth_token", Welvaren.getInstance().getAccessToken().getToken());
					} else{
						params.add("bind_tmp_user", "no");
					}

					// Every login path in this class posts to this endpoint; the bind_tmp_user
					// value and the oauth_token are the only fields that differ between login and
					// bind.
					String url = WelvarenNetConfig.getInstance().getApiUrl()
							+ "/user/login_google_by_token";
					LoginCoordinator.getInstance().googleLogin(act, url, params, listener);
				}else{
					SdkLog.logDebug("ssjjSdkLog", "google play login GoogleSignInAccount is null");

					if (listener != null) {
						listener.onWelvarenException(
								new WelvarenException("Failed to receive access token.(CODE=G2)",
										GOOGLE_EXCEPTION_CODE));
					}
				}
			} else {
				if (listener != null) {
					listener.onWelvarenException(
							new WelvarenException("Failed to receive access token.(CODE=G1)",
									GOOGLE_EXCEPTION_CODE));
				}
				SdkLog.logDebug("ssjjSdkLog", "google play login return data is null");
			}
		} else if (REQUEST_INVITE == requestCode) {
			SdkLog.logDebug("ssjjSdkLog", "Oooooops, sent invitation failed");
			if (listener != null) {
				listener.onWelvarenException(
						new WelvarenException("Failed to receive access token.(CODE=G3)",
								GOOGLE_EXCEPTION_CODE));
			}
		}
	}
	
	public boolean isGooglePlayAvailable() {
		return hasGooglePlayInstalled;
	}

	/**
	 * 是否使用新版的GooglePlay登陆方式。
	 */
	public boolean isUseGpGameLogin(){
		return hasGooglePlayGameInstalled && Welvaren.getPayType() == Welvaren.payType.TYPE_PAY_GOOGLE;
	}


	/**
	 * Starts the games sign-in intent; the result returns through gpOnActivityResult under the
	 * given code. A null activity does nothing.
	 */
	private void InteractiveSignInGoogle(Activity activity, int requestCode){
		if (activity != null) {
			activity.startActivityForResult(mGameSignInClient.getSignInIntent(), requestCode);
		}
	}


	/**
	 * There are three outcomes. A cached account that already holds every games scope logs in at
	 * once. Otherwise a silent sign-in runs: on success it logs in with the returned account, and
	 * on failure it falls back to the interactive games intent under RC_GAME_SIGN_IN, whose result
	 * is reported through gpOnActivityResult.
	 */
	public void signInSilently(final Activity activity, final WelvarenDialogListener listener) {
		if(activity == null)
			return;

		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);

		SdkLog.logInfo("进行静默登录...");


		// hasPermissions returns false for a null account, so a device with no cached sign-in goes
		// to the silent sign-in branch.
		if(GoogleSignIn.hasPermissions(acct, mGameSignInOptions.getScopeArray())) {
			SdkLog.logInfo("已授权登录过...");
			// The cached-account path skips showGoogleGameWindow, unlike the silent sign-in
			// success below.
			WelvarenParameters params = new WelvarenParameters();
			SdkSession.getInstance().addLoginParameters(mContext, params);
			String idToken =  acct.getIdToken();
			params.add("token", idToken);
			params.add("bind_tmp_user", "no");
			params.add("email", acct.getEmail());

			String url = WelvarenNetConfig.getInstance().getApiUrl()
					+ "/user/login_google_by_token";
			LoginCoordinator.getInstance().googleLogin(activity, url, params, listener);

		} else {
			mGameSignInClient.silentSignIn()
					.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
						@Override
						public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
							if(task.isSuccessful()) {
								GoogleSignInAccount account = task.getResult();
								if(account != null) {
									SdkLog.logInfoWithTag("ssjjSdkLog", "静默登录成功");
									showGoogleGameWindow(activity, account);

									WelvarenParameters params = new WelvarenParameters();
									SdkSession.getInstance().addLoginParameters(mContext, params);
									String idToken =  account.getIdToken();
									params.add("token", idToken);
									params.add("bind_tmp_user", "no");
									params.add("email", account.getEmail());

									String url = WelvarenNetConfig.getInstance().getApiUrl()
											+ "/user/login_google_by_token";
									LoginCoordinator.getInstance().googleLogin(activity, url, params, listener);
								}
							} else {
								SdkLog.logInfoWithTag("ssjjSdkLog", "静默登录失败 : " + task.getException());
								//当静默登录失败时，则请求交互登录界面
								InteractiveSignInGoogle(activity,RC_GAME_SIGN_IN);
							}
						}
					});
		}
	}

	/**
	 * Writes to the private welvaren_infos preferences with apply, which updates memory at once
	 * and writes to disk in the background.
	 */
	private void setLocalSavedToken(String pToken) {
		SharedPreferences xPrefer = mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);
		xPrefer.edit().putString("ssjjsylocalstring", pToken).apply();
		SdkLog.logDebug("ssjjSdkLog", "setLocalSavedToken");
	}


	public void cleanGoogleLocalSaveToken(){
		SharedPreferences xPrefer = mContext.getSharedPreferences("welvaren_infos",
				Context.MODE_PRIVATE);

		// Putting null through the editor removes the key, so later reads get their default value.
		xPrefer.edit().putString("ssjjsylocalstring", null).apply();
		SdkLog.logDebug("ssjjSdkLog", "clean Google LocalSaveToken: ");
	}

	private void setLocalSavedDidAuth(String pDidAuth) {
		SharedPreferences xPrefer = mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);
		xPrefer.edit().putString("ssjjsylocaldidauth", pDidAuth).apply();
		SdkLog.logDebug("ssjjSdkLog", "PREFER_DATA_LOCAL_SAVED_DIDAUTH: " + pDidAuth);
	}

	private void setLocalSavedDeviceId(String pDeviceId) {
		SharedPreferences xPrefer = mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);
		xPrefer.edit().putString("ssjjsylocaldeviceid", pDeviceId).apply();

		SdkLog.logDebug("ssjjSdkLog", "setLocalSavedDeviceId: " + pDeviceId);
	}

	private void setRandStatus(String randStatus) {
		// Stored in the same "welvaren_infos" file as the other local values, but through
		// PrefsWriter.
		PrefsWriter.putString(mContext, "welvaren_infos", "ssjjsylocalrandstatus", randStatus);
		SdkLog.logDebug("ssjjSdkLog", "randStatus: " + randStatus);
	}

	/**
	 * Uses the same welvaren_infos file as the other local values, written through PrefsWriter.
	 */
	private void setBindStatus(String bindStatus) {
		PrefsWriter.putString(mContext, "welvaren_infos", "ssjjsylocalbindstatus", bindStatus);
		SdkLog.logDebug("ssjjSdkLog", "bindStatus: " + bindStatus);
	}

	/**
	 * Does nothing unless the games app was found at init. It sets the activity's decor view as
	 * the popup host so Play Games popups show over the game.
	 */
	private void showGoogleGameWindow(Activity act,GoogleSignInAccount acct){
		if (hasGooglePlayGameInstalled) {
			if (act != null && acct != null) {
				Games.getGamesClient(act, acct)
						.setViewForPopups(act.getWindow()
								.getDecorView());
			}
		}
	}
}
