/*
 * Single front for the login UI that lazily builds one LoginDialogManager from the attached
 * activity and listener, and reuses it. showLogin opens the account-bind view and routes each
 * result code: success closes the dialog, 201 starts a Google Play bind chain, and 202 opens the
 * iOS login web view. Activity results go to the WelvarenWebViewDialog singleton. attachActivity
 * should come first, because showAccountScreen dereferences the activity field. clearReferences
 * drops the activity, dialog and listener so the next call starts over.
 */
package com.welvaren.kr.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.account.TaskNames;
import com.welvaren.kr.login.callback.LoginListener;
import com.welvaren.kr.login.callback.LoginResultCallback;
import com.welvaren.kr.login.core.ui.dialog.LoginDialogManager;
import com.welvaren.kr.login.core.ui.dialog.WelvarenWebViewDialog;
import com.welvaren.kr.login.params.ParamStore;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.util.LoginStats;

public class WelvarenDialogManager {

	/**
	 * Set only by getLoginDialog and reset to null only by clearReferences.
	 */
	private LoginDialogManager loginDialog;
	private WelvarenDialogListener dialogListener;
	private Activity activity;
	
	private enum Singleton{
		INSTANCE;
		
		private WelvarenDialogManager singleton = new WelvarenDialogManager();
		
		public WelvarenDialogManager getInstance(){
			return singleton;
		}
	}

	/**
	 * Built once from the activity and listener set at that moment. A later setDialogListener hands
	 * its listener on; a later attachActivity does not reach it until clearReferences drops it.
	 */
	private LoginDialogManager getLoginDialog(){
		if (loginDialog == null) {
			loginDialog = new LoginDialogManager(activity,dialogListener);
			if (dialogListener!=null) {
				loginDialog.setListener(dialogListener);	
			}
		}
		return loginDialog;
	}
	
	public static WelvarenDialogManager getInstance(){
		return Singleton.INSTANCE.getInstance();
	}
	
	/**
	 * Results go to the web-view dialog singleton, not to the cached LoginDialogManager.
	 */
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		WelvarenWebViewDialog.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets both this manager's activity and the web-view singleton's activity.
	 */
	public void attachActivity(Activity _activity){
		this.activity =_activity;
		WelvarenWebViewDialog.getInstance().setActivity(_activity);
	}
	
	/**
	 * Installs an empty LoginListener, then shows the account-bind view whose callback handles the
	 * outcome. The activity parameter is used for the login date and iOS login, while the 201
	 * chain uses the attached activity field.
	 */
	public void showLogin(final Activity activity, final Bundle extras) {
		getLoginDialog().setCallback(new LoginListener() {
		});

		final LoginResultCallback callback = new LoginResultCallback(){

			@Override
			public void onLoginResult(int result, String msg, ParamStore params) {
				// Codes 0 and 1 count as success. The callback reports the extras given to
				// showLogin rather than the callback's params, and reads the loginDialog field
				// when it runs. Any code other than 0, 1, 201 and 202 does nothing.
				if(result == LoginCode.getCodeZero() || result == LoginCode.getCodeOne()){
					loginDialog.dismiss();
					if (dialogListener!=null) {
						dialogListener.onComplete(extras);
					}

					LoginStats.saveLoginDate(activity);
				}else if(result ==  LoginCode.getCode201()){
					// Code 201 (0xc9) leaves the dialog open and runs game bind, then account
					// bind.
					WelvarenLoginWrapper.loginTaskChainRun(WelvarenDialogManager.this.activity, dialogListener, TaskNames.gpGameBindTask(), TaskNames.gpAccountBindTask());
				}else if(result == LoginCode.getCode202()){
					// Code 202 (0xca) forwards each iOS login outcome to the current listener when
					// one is set.
					WelvarenWebViewDialog.getInstance().showIosLogin(activity, true, new WelvarenDialogListener() {

						@Override
						public void onWelvarenException(WelvarenException exception) {
							if (dialogListener!=null) {
								dialogListener.onWelvarenException(exception);
							}
						}

						@Override
						public void onError(DialogError error) {
							if (dialogListener!=null) {
								dialogListener.onError(error);
							}
						}

						@Override
						public void onComplete(Bundle bundle) {
							// On success, reports the showLogin extras; the bundle passed in here
							// is ignored.
							loginDialog.dismiss();
							if (dialogListener!=null) {
								dialogListener.onComplete(extras);
							}
						}

						@Override
						public void onCancel() {
							if (dialogListener!=null) {
								dialogListener.onCancel();
							}
						}
					});
				}
			}
			
		};

		getLoginDialog().showAccountBind(null,callback);
	}

	public void openServicePage(Context context) {
		WelvarenWebViewDialog.getInstance().openServicePage(context);
	}

	/**
	 * Saves the listener for dialogs built later and pushes it to the one already built.
	 */
	public void setDialogListener(WelvarenDialogListener listener) {
		dialogListener = listener;
		if (loginDialog != null) {
			loginDialog.setListener(listener);
		}
	}

	public void dismissLoginDialog() {
		// Does not create the dialog: with none built there is nothing to dismiss.
		if (loginDialog != null && loginDialog.isDialogShowing()) {
			loginDialog.dismiss();
		}
	}

	public void showLoginView() {
		getLoginDialog().showTerms(null);
	}

	public void showAccountScreen() {
		// Both status flags default to "0" when absent from the private "welvaren_infos"
		// preferences.
		SharedPreferences sp = activity.getSharedPreferences("welvaren_infos", Activity.MODE_PRIVATE);
		String localRandStatus = sp.getString("ssjjsylocalrandstatus", "0");
		String localBindStatus = sp.getString("ssjjsylocalbindstatus", "0");


		// Shows the account view only if the saved token is non-empty, is not "null", the rand
		// status is "2" and the bind status is "1". Example: token "abc", rand "2", bind "0" goes
		// to account switch.
		if( "".length() == SdkSession.getInstance().getLocalSavedToken().length()
				|| "null".equals(SdkSession.getInstance().getLocalSavedToken())
				|| (!"2".equals(localRandStatus) || !"1".equals(localBindStatus))){
			getLoginDialog().showAccountSwitch(null);
		}else{
			getLoginDialog().showAccount();
		}
	}

	public void showSelectLogin() {
		getLoginDialog().showSelectLogin();
	}

	/**
	 * Afterwards dismissLoginDialog does nothing, and getLoginDialog builds with a null activity
	 * unless attachActivity runs again.
	 */
	public void clearReferences(){
		this.activity = null;
		this.loginDialog = null;
		this.dialogListener = null;
	}
}
