/*
 * Runs one full-screen translucent Dialog that shows one login-flow screen at a time, swapping its
 * content as the user moves between the terms, login, account, bind, switch and find screens. Each
 * show method rebuilds the dialog if dismiss() cleared it, builds a new view, links it to the
 * screen it came from via setLastView, and installs a LoginResultCallback. That callback maps
 * result codes to the next screen, a WelvarenLoginWrapper call or a listener event. It then makes
 * the view the content and shows the dialog. Going back uses switchView, which puts the stored
 * earlier view back instead of building a new one.
 */
package com.welvaren.kr.login.core.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.kr.login.account.ActionCode;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.account.TaskNames;
import com.welvaren.kr.login.callback.LoginListener;
import com.welvaren.kr.login.callback.LoginResultCallback;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountBindView;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountFindView;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountIdFindView;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountPasswordFindView;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountSwitchView;
import com.welvaren.kr.login.core.ui.view.WelvarenAccountView;
import com.welvaren.kr.login.core.ui.view.WelvarenBaseLoginView;
import com.welvaren.kr.login.core.ui.view.WelvarenLoginView;
import com.welvaren.kr.login.core.ui.view.WelvarenSelectlLoginView;
import com.welvaren.kr.login.core.ui.view.WelvarenTermsDetailView;
import com.welvaren.kr.login.core.ui.view.WelvarenTermsView;
import com.welvaren.kr.login.params.ParamStore;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.wrapper.GooglePlayWrapper;
import com.welvaren.util.LoginStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog field is null after dismiss(), and the next show method rebuilds it; currentView
 * follows whichever view was last set as content.
 */
public class LoginDialogManager {
	private Context context;
	private Dialog dialog = null;
	private WelvarenDialogListener listener;
	private WelvarenBaseLoginView currentView;

	/**
	 * Each screen field holds the newest instance of that screen, so the anonymous callbacks can
	 * reach it and its lastView; every call to the matching show method replaces it.
	 */
	private WelvarenLoginView loginView;
	private WelvarenTermsView termsView;
	private WelvarenTermsDetailView termsDetailView;
	private WelvarenAccountView accountView;
	private WelvarenAccountBindView accountBindView;
	private WelvarenAccountSwitchView accountSwitchView;
	private WelvarenAccountFindView accountFindView;
	
	private WelvarenAccountIdFindView accountIdFindView;
	private WelvarenAccountPasswordFindView accountPasswordFindView;
	private WelvarenSelectlLoginView selectLoginView;
	private Activity activity;

	private LoginListener callback;

	/**
	 * The dialog is built here but stays hidden until one of the show methods runs.
	 */
	public LoginDialogManager(Activity activity,
			WelvarenDialogListener listener) {
		this.activity = activity;
		// The activity itself serves as the Context for both the dialog and every view built here.
		context = activity;
		this.listener = listener;
		// activity must already be assigned here, because createDialog reaches applyDecorFlags,
		// which reads the activity's window on API 28 and above.
		dialog = createDialog();
	}

	/**
	 * Passed to the guest, account and web-view logins. Only onComplete dismisses the dialog, so a
	 * cancel or an error leaves the current screen open. The listener field is read on each event,
	 * so a later setListener call takes effect.
	 */
	private class DialogListenerAdapter implements WelvarenDialogListener {

		@Override
		public void onCancel() {
			if (listener != null) {
				listener.onCancel();
			}
		}

		@Override
		public void onComplete(Bundle values) {
			// Closes the UI before the outer listener sees the result, so the listener finds the
			// dialog already gone and isDialogShowing() false.
			dismiss();
			if (listener != null) {
				listener.onComplete(values);
			}
		}

		@Override
		public void onError(DialogError e) {
			if (listener != null) {
				listener.onError(e);
			}
		}

		@Override
		public void onWelvarenException(WelvarenException e) {
			if (listener != null) {
				listener.onWelvarenException(e);
			}
		}

	}

	private Dialog createDialog() {
		Dialog loginDialog = new Dialog(context,
				android.R.style.Theme_Translucent);
		Window window = loginDialog.getWindow();
		// Requesting no title has to happen before any content is set, and the show methods only
		// set content after this method returns.
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams params = window.getAttributes();

		// Fills the screen with zero margins and full weight on both axes, so the hosted view
		// covers the whole display.
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;
		params.horizontalMargin = 0;
		params.verticalMargin = 0;
		params.horizontalWeight = 1;
		params.verticalWeight = 1;

		window.setAttributes(params);
		// Runs after setAttributes; on API 28 and above it replaces these attributes with the
		// activity window's, so the layout set above applies only on older versions.
		applyDecorFlags(window);

		return loginDialog;
	}
	private void applyDecorFlags(Window window) {
		// Below API 28 nothing is changed and the dialog keeps the attributes set in createDialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			window.setAttributes(activity.getWindow().getAttributes());
			// Hides the status and navigation bars in sticky immersive mode, so bars revealed by a
			// swipe hide again on their own.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Does nothing when the dialog is null or already visible, so a show method can swap content
	 * on an open dialog without showing it again.
	 */
	public void show() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();

		}
	}

	public void setCallback(LoginListener callback) {
		this.callback = callback;
	}

	/**
	 * Terms screen. Its callback either ends the process, records agreement and continues login,
	 * or opens a terms document, with lastView kept as the way back.
	 */
	public void showTerms(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		termsView = new WelvarenTermsView(context);
		termsView.setLastView(lastView);
		termsView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				// The result from LoginCode.getCodeOne() kills the app's own process and exits the
				// VM, so no code after this branch runs.
				if (code == LoginCode.getCodeOne()) {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				} else if (code == LoginCode.getCodeThree()) {
					if (!LoginStats.isTermsAgreed(context)) {
						LoginStats.setTermsAgreed(context);
					}
					// A saved token that is not empty and not the literal text "null" counts as an
					// existing session, so the dialog only closes. Otherwise the chain runs game
					// login, then account login, then guest login with a dialog.
					if (0 != SdkSession.getInstance().getLocalSavedToken()
							.length()
							&& !SdkSession.getInstance().getLocalSavedToken()
									.equals("null")) {
						dismiss();
						return;
					} else {
						WelvarenLoginWrapper
								.loginTaskChainRun(
										activity,
										listener,
										TaskNames.gpGameLoginTask(),
										TaskNames.gpAccountLoginTask(),
										TaskNames.gpGuestWithDialogLoginTask());
					}
				} else if (code == LoginCode.getCode401()) {
					// The "term" value picks which document opens; a value that matches neither
					// action opens nothing in the web branch.
					int actionCode = params.getInt("term");
					// For channel code "NetFun" the document shows inside this dialog, with
					// termsView as its back target. Other channels open a web page built from the
					// mobile URL.
					if ("NetFun".equals(SdkSession.getInstance().getChannelCode())) {
						LoginDialogManager.this.showTermsDetail(termsView,
								actionCode);
					} else if (actionCode == ActionCode.getActionOne()) {
						WelvarenWebViewDialog.getInstance().showUrl(
								WelvarenNetConfig.getInstance().getMobileUrl()
										+ "?ac=help&tab=agree&subtab=tab06");
					} else if (actionCode == ActionCode.getActionTwo()) {
						WelvarenWebViewDialog.getInstance().showUrl(
								WelvarenNetConfig.getInstance().getMobileUrl()
										+ "?ac=help&tab=agree&subtab=tab05");
					}
				}
				// The store is cleared once the code is handled, so any value a branch needs has
				// to be read before this point.
				if (params != null) {
					params.clear();
				}
			}
		});
		currentView = termsView;
		dialog.setContentView(termsView);
		this.show();
	}

	/**
	 * Document view for one term. Back returns to the terms view that already exists, through
	 * switchView, so that view keeps its listener.
	 */
	private void showTermsDetail(final WelvarenBaseLoginView lastView,
			int actionCode) {
		if (dialog == null) {
			dialog = createDialog();
		}
		termsDetailView = new WelvarenTermsDetailView(context);
		termsDetailView.setLastView(lastView);
		termsDetailView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeOne()) {
					switchView(termsDetailView.getLastView());
				}
			}
		});
		currentView = termsDetailView;
		dialog.setContentView(termsDetailView);
		// The content is set before it is filled, and an actionCode matching neither action leaves
		// the view with neither text loaded.
		if (actionCode == ActionCode.getActionOne()) {
			termsDetailView.showPrivacyStatement();
		} else if (actionCode == ActionCode.getActionTwo()) {
			termsDetailView.showUserTerms();
		}
		this.show();
	}

	/**
	 * Unlike the other screens, the caller supplies the result handling; showAccount passes a
	 * handler that reads accountBindView for its back target.
	 */
	public void showAccountBind(final WelvarenBaseLoginView lastView,
			LoginResultCallback eventListener) {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountBindView = new WelvarenAccountBindView(context);
		accountBindView.setLastView(lastView);
		accountBindView.setEventListener(eventListener);
		currentView = accountBindView;
		dialog.setContentView(accountBindView);
		this.show();
	}

	/**
	 * Manual login screen, reached from the switch or select screens. Its results go back, cancel,
	 * open password, drop or service pages, open account find, or start guest or account login.
	 */
	private void showLogin(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		loginView = new WelvarenLoginView(context);
		loginView.setLastView(lastView);
		loginView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()) {
					switchView(loginView.getLastView());
				} else if (code == LoginCode.getCodeOne()) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} else if (code == LoginCode.getCode303()) {
					loadPasswordPage(context);
				} else if (code == LoginCode.getCode402()) {
					WelvarenWebViewDialog.getInstance().openServicePage(context);
				} else if (code == LoginCode.getCode304()) {
					loadDropPage(context);
				} else if (code == LoginCode.getCode305()) {
					showAccountFind(loginView);
				} else if (code == LoginCode.getCode103()) {
					WelvarenLoginWrapper.guestLogin(new DialogListenerAdapter());
				} else if (code == LoginCode.getCodeTwo()) {
					// The credentials are read here, before the params.clear() below empties the
					// store.
					WelvarenLoginWrapper.ssjjLogin(
							params.getString("accountId"),
							params.getString("accountPassword"),
							new DialogListenerAdapter());
				}
				if (params != null) {
					params.clear();
				}
			}
		});
		currentView = loginView;
		dialog.setContentView(loginView);
		this.show();
	}
	/**
	 * Account find screen. It goes back on two different codes and branches to the ID or password
	 * find screens, with itself as their back target.
	 */
	private void showAccountFind(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountFindView = new WelvarenAccountFindView(context);
		accountFindView.setLastView(lastView);
		accountFindView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()) {
					switchView(accountFindView.getLastView());
				} else if (code == LoginCode.getCodeOne()) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} else if (code == LoginCode.getCode308()) {
					switchView(accountFindView.getLastView());
				} else if (code == LoginCode.getCode306()) {
					showAccountIdFind(accountFindView);
				} else if (code == LoginCode.getCode307()) {
					showAccountPasswordFind(accountFindView);
				} else if (code == LoginCode.getCode402()) {
					WelvarenWebViewDialog.getInstance().openServicePage(context);
				} 
			}
		});
		currentView = accountFindView;
		dialog.setContentView(accountFindView);
		this.show();
	}
	/**
	 * Password find screen. It goes back one or two levels or asks the wrapper to look up the
	 * password for a user name.
	 */
	private void showAccountPasswordFind(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountPasswordFindView = new WelvarenAccountPasswordFindView(context);
		accountPasswordFindView.setLastView(lastView);
		accountPasswordFindView.setEventListener(new LoginResultCallback() {
			
			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()) {
					switchView(accountPasswordFindView.getLastView());
				} else if (code == LoginCode.getCodeOne()) {
					// Skips two levels. For example, login → account find → password find, and
					// this code goes straight back to the login view.
					switchView(accountPasswordFindView.getLastView().getLastView());
				} else if (code == LoginCode.getCode307()) {
					// The user name is taken before the outer store is cleared; when the lookup
					// answers, its message is written into the same view instance.
					WelvarenLoginWrapper.findAccountPassword(params.getString("userName"), new LoginResultCallback() {
						
						@Override
						public void onLoginResult(int code, String message,
								ParamStore params) {
							accountPasswordFindView.setAccountPasswordText(params.getString("accountPasswordMsg"));
						}
					});
				} else if (code == LoginCode.getCode402()) {
					WelvarenWebViewDialog.getInstance().openServicePage(context);
				} 
				if (params != null) {
					params.clear();
				}
			}
		});
		currentView = accountPasswordFindView;
		dialog.setContentView(accountPasswordFindView);
		this.show();
	}
	/**
	 * ID find screen. Its navigation matches the password screen, but it fills a list of account
	 * IDs and never clears params.
	 */
	private void showAccountIdFind(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountIdFindView = new WelvarenAccountIdFindView(context);
		accountIdFindView.setLastView(lastView);
		accountIdFindView.setEventListener(new LoginResultCallback() {
			
			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()) {
					switchView(accountIdFindView.getLastView());
				} else if (code == LoginCode.getCodeOne()) {
					switchView(accountIdFindView.getLastView().getLastView());
				} else if (code == LoginCode.getCode306()) {
					WelvarenLoginWrapper.findAccountId(new LoginResultCallback() {
						
						@Override
						public void onLoginResult(int code, String message,
								ParamStore params) {
							// Any exception, such as a null store or an object that is not a List,
							// leads to an empty list, so the view always gets a list to show.
							try {
								accountIdFindView.showAccountIds((List<String>) params.getObject("accountIdList"));
							}catch (Exception e) {
								accountIdFindView.showAccountIds(new ArrayList<String>());
							}
						}
					});
				} else if (code == LoginCode.getCode402()) {
					WelvarenWebViewDialog.getInstance().openServicePage(context);
				} 
			}
		});
		currentView = accountIdFindView;
		dialog.setContentView(accountIdFindView);
		this.show();
	}
	/**
	 * Appends the password path to the API URL. Only on the result from LoginCode.getCode5() does
	 * it open the returned webViewUrl in the web-view dialog.
	 */
	private void loadPasswordPage(Context context) {
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/passport/pwd/?";
		WelvarenLoginWrapper.loadLoginWebView(context, url, new LoginResultCallback() {
			
			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCode5()) {
					WelvarenWebViewDialog.getInstance().showUrl(params.getString("webViewUrl"));
				}
				if (params != null) {
					params.clear();
				}
			}
		});
	}
	/**
	 * Same flow as loadPasswordPage, with the drop path in place of the password path.
	 */
	private void loadDropPage(Context context) {
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/passport/drop/?";
		WelvarenLoginWrapper.loadLoginWebView(context, url, new LoginResultCallback() {
			
			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCode5()) {
					WelvarenWebViewDialog.getInstance().showUrl(params.getString("webViewUrl"));
				}
				if (params != null) {
					params.clear();
				}
			}
		});
	}

	public void setListener(WelvarenDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Dropping the dialog reference makes the next show method build a new dialog; the screen
	 * fields stay set but are only reached through existing callbacks.
	 */
	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		currentView = null;
		dialog = null;
	}

	/**
	 * Account switch screen. It can log out of Google Play and rerun login, open the web login,
	 * open manual login or start guest login.
	 */
	public void showAccountSwitch(final WelvarenBaseLoginView lastView) {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountSwitchView = new WelvarenAccountSwitchView(context);
		accountSwitchView.setLastView(lastView);
		// With no earlier screen there is nothing to go back to, so the back icon is hidden.
		if (accountSwitchView.getLastView() == null) {
			accountSwitchView.getTitleBar().setBackIconVisibility(false);
		}
		accountSwitchView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()) {
					switchView(accountSwitchView.getLastView());
				} else if (code == LoginCode.getCodeOne()) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} else if (code == LoginCode.getCode100()) {
					// Signs out of Google Play first, then runs account login and guest login.
					// Unlike the terms path, no game-login task runs here.
					GooglePlayWrapper.getInstance().gpLogout(activity);
					WelvarenLoginWrapper.loginTaskChainRun(activity, listener,
							TaskNames.gpAccountLoginTask(),
							TaskNames.gpGuestWithDialogLoginTask());
				} else if (code == LoginCode.getCode102()) {
					WelvarenWebViewDialog.getInstance().showIosLogin(context, false,
							new DialogListenerAdapter());
				} else if (code == LoginCode.getCode101()) {
					showLogin(accountSwitchView);
				} else if (code == LoginCode.getCode103()) {
					WelvarenLoginWrapper.guestLogin(new DialogListenerAdapter());
				}
			}
		});
		currentView = accountSwitchView;
		dialog.setContentView(accountSwitchView);
		this.show();
	}

	/**
	 * Back navigation reuses an existing view with the listener it already has. It does nothing
	 * once the dialog is dismissed or when there is no earlier view, and it never calls show().
	 */
	public void switchView(WelvarenBaseLoginView loginView) {
		if (dialog != null && loginView != null) {
			dialog.setContentView(loginView);
			this.currentView = loginView;
		}

	}

	/**
	 * Reports false after dismiss(), since the dialog reference is null until the next show
	 * method.
	 */
	public boolean isDialogShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}

	/**
	 * Account screen with no earlier view. It leads to the bind or switch screens, each with this
	 * view as its back target.
	 */
	public void showAccount() {
		if (dialog == null) {
			dialog = createDialog();
		}
		accountView = new WelvarenAccountView(context);
		accountView.setLastView(null);
		accountView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeOne()) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} else if (code == LoginCode.getCode301()) {
					// The bind handler is built here and passed in. Its back branch reads the
					// accountBindView field when the event fires, after showAccountBind has
					// assigned it.
					LoginResultCallback eventListener = new LoginResultCallback() {

						@Override
						public void onLoginResult(int code, String message,
								ParamStore params) {
							if (code == LoginCode.getCodeZero()) {
								switchView(accountBindView.getLastView());
							} else if (code == LoginCode.getCodeOne()) {
								dismiss();
								if (listener != null) {
									listener.onCancel();
								}
							} else if (code == LoginCode.getCode201()) {
								// Runs the game bind task and then the account bind task, with the
								// outer listener receiving the results.
								WelvarenLoginWrapper.loginTaskChainRun(activity,
										listener,
										TaskNames.gpGameBindTask(),
										TaskNames.gpAccountBindTask());
							} else if (code == LoginCode.getCode202()) {
								WelvarenWebViewDialog.getInstance().showIosLogin(context,
										true, new DialogListenerAdapter());
							}
						}
					};
					showAccountBind(accountView, eventListener);
				} else if (code == LoginCode.getCode302()) {
					showAccountSwitch(accountView);
				}
			}
		});

		currentView = accountView;
		dialog.setContentView(accountView);
		this.show();

	}

	/**
	 * Entry login screen with no earlier view, so both back and close cancel. The other codes
	 * start the Google Play chain, the web login, manual login or guest login.
	 */
	public void showSelectLogin() {
		if (dialog == null) {
			dialog = createDialog();
		}
		selectLoginView = new WelvarenSelectlLoginView(context);
		selectLoginView.setLastView(null);
		selectLoginView.setEventListener(new LoginResultCallback() {

			@Override
			public void onLoginResult(int code, String message,
					ParamStore params) {
				if (code == LoginCode.getCodeZero()
						|| code == LoginCode.getCodeOne()) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				} else if (code == LoginCode.getCode100()) {
					WelvarenLoginWrapper.loginTaskChainRun(activity, listener,
							TaskNames.gpAccountLoginTask(),
							TaskNames.gpGuestWithDialogLoginTask());
				} else if (code == LoginCode.getCode102()) {
					WelvarenWebViewDialog.getInstance().showIosLogin(context, false,
							new DialogListenerAdapter());
				} else if (code == LoginCode.getCode101()) {
					showLogin(selectLoginView);
				} else if (code == LoginCode.getCode103()) {
					WelvarenLoginWrapper.guestLogin(new DialogListenerAdapter());
				}
			}
		});
		currentView = selectLoginView;
		dialog.setContentView(selectLoginView);
		this.show();
	}
	
}
