/*
 * Static facade that passes each login request to one of three singletons and keeps no state of
 * its own. LoginCoordinator handles account, iOS token, guest, web-view and recovery flows.
 * GooglePlayWrapper handles Google Play sign-in and binding. LoginChainController runs ordered
 * task chains and receives their activity results. init hands the same context to the coordinator
 * and then to the Google Play wrapper.
 */
package com.welvaren.kr.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvaren.kr.login.callback.LoginResultCallback;
import com.welvaren.kr.login.core.LoginCoordinator;
import com.welvaren.kr.login.core.chain.LoginChainController;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.wrapper.GooglePlayWrapper;

public class WelvarenLoginWrapper {
	/**
	 * Stores the context in the coordinator before the Google Play wrapper initialises.
	 */
	public static void init(Context context){
		LoginCoordinator.getInstance().setContext(context);
		GooglePlayWrapper.getInstance().gpInit(context);
	}
	
	
	public static void ssjjLogin(String username, String passwd, WelvarenDialogListener listener){
		LoginCoordinator.getInstance().accountLogin(username, passwd, listener);
	}

	public static void iosLogin(String identityToken, String authorizationCode, boolean bindTmpUser, WelvarenDialogListener listener){
		LoginCoordinator.getInstance().iosLoginByToken(identityToken, authorizationCode, bindTmpUser, listener);
	}

	public static void gpAccountLogin(Activity activity){
		GooglePlayWrapper.getInstance().gpLogin(activity);
	}
	
	public static void gpAccountBind(Activity activity){
		GooglePlayWrapper.getInstance().gpBind(activity);
	}

	/**
	 * Unlike gpAccountLogin, this takes a listener and signs in through signInSilently.
	 */
	public static void gpGameLogin(Activity activity, WelvarenDialogListener listener){
		GooglePlayWrapper.getInstance().signInSilently(activity, listener);
	}

	public static void gpGameBind(Activity activity){
		GooglePlayWrapper.getInstance().gpGameBind(activity);
	}
	
	public static void guestLogin( WelvarenDialogListener listener) {
		LoginCoordinator.getInstance().guestLogin(listener);
	}
	
	public static void loadLoginWebView(Context context, String url, LoginResultCallback callback){
		LoginCoordinator.getInstance().openLoginWebView(context, url, callback);
	}
	
	public static void findAccountId(LoginResultCallback callback){
		LoginCoordinator.getInstance().findAccountId(callback);
	}
	
	public static void findAccountPassword(String username, LoginResultCallback callback){
		LoginCoordinator.getInstance().findPassword(username, callback);
	}
	
	/**
	 * Task names come from TaskNames and run in the order given. For example, code 201 in
	 * WelvarenDialogManager passes game bind, then account bind.
	 */
	public static void loginTaskChainRun(Activity activity, WelvarenDialogListener dialogListener, String... taskNames){
		LoginChainController.getInstance().runLoginChain(activity, dialogListener, taskNames);
	}
	
	/**
	 * Results reach only the chain controller, not WelvarenWebViewDialog. A host that also uses
	 * WelvarenDialogManager must forward to both.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent intent,
			WelvarenDialogListener dialogListener){
		LoginChainController.getInstance().onActivityResult(requestCode, responseCode, intent, dialogListener);
	}

	/**
	 * Delegates to the coordinator's guest warning dialog.
	 */
	public static void showLoginWarningDialog(Activity activity, WelvarenDialogListener loginDialogHandler){
		LoginCoordinator.getInstance().showGuestWarningDialog(activity, loginDialogHandler);
	}
}
