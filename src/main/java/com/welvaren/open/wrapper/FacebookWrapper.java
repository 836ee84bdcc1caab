/*
 * Wraps the Facebook SDK for login, link and photo sharing, app invites, game requests and an
 * invitable-friends query, and shows a two-tab like and share dialog. FBInit must run first: it
 * sets the context used for server requests and creates the callback manager that every dialog
 * registers on, and results only reach those callbacks when the host activity passes its activity
 * results to FBOnActivityResult. showFacebookSharing stores the role and server ids and opens
 * per-role preferences. It then asks the game server whether a share or invite has already
 * happened today, falling back to those preferences, and opens FBShareDialog. A successful share
 * or invite reports back to the server and stamps the local time, which disables the share button
 * on later openings that same day.
 */
package com.welvaren.open.wrapper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeActionController;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.welvaren.ui.FbLikeView;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.VolleyHttp;
import com.welvaren.tstore.AppUtil;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.kr.custom.CustomConfig;
import com.welvaren.kr.login.core.LoginCoordinator;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.util.file.FileUtil;
import com.welvaren.util.OrientationUtils;
import com.welvaren.util.permission.PermissionCallback;
import com.welvaren.util.permission.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FacebookWrapper {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static FacebookWrapper mSelf = null;
	
	/**
	 * Created by FBInit, or lazily by showShareDialog. The login, share, invite and game request
	 * callbacks are all registered here, and they only fire once FBOnActivityResult forwards the
	 * activity result.
	 */
	private CallbackManager mCallbackManager;
	
	private WelvarenDialogListener mListener;
	/**
	 * Holds the like listener from the most recent showFacebookSharing call.
	 */
	private IFacebookLikeListener mgLikedListener;
	
	/**
	 * Both contents are filled by share and read by showShareDialog, so the dialog shows what the
	 * latest share call built. A photo from an earlier call can remain in photoContent, which is
	 * why showShareDialog also checks that the current imageUrl is non-empty.
	 */
	ShareLinkContent shareContent = null;
	SharePhotoContent photoContent = null;
	
	/**
	 * Set by FBInit. Server requests and the dialog's orientation check read it, so it is null
	 * until FBInit has run.
	 */
	private Context mContext;

	/**
	 * Preferences file named after the role id, opened by showFacebookSharing. Until that runs it
	 * is null, and the share and invite time stamps are skipped.
	 */
	private SharedPreferences mFbPref;

	/**
	 * Ids for the tab content containers.
	 */
	private final int ID_FB_LIKE = 8000;
	private final int ID_FB_SHARE = 8001;
	private final int ID_FB_INVITE = 8002;

	private final int ID_FB_BTN_LIKE = 9000;
	private final int ID_FB_BTN_SHARE = 9001;
	private final int ID_FB_BTN_INVITE = 9002;

	/**
	 * Ids for the bottom button bars. A bar needs an id so the picture's RelativeLayout.ABOVE rule
	 * can refer to it.
	 */
	private final int ID_INNER_FB_LIKE = 7000;
	private final int ID_INNER_FB_SHARE = 7001;
	private final int ID_INNER_FB_INVITE = 7002;
	private final String KEY_FB_SHARING = "fb_share_key";
	private final String KEY_FB_UID = "fb_share_uid";
	/**
	 * The liked flag is read with a default of false. Share and invite times are stored as strings
	 * of epoch milliseconds, and "0" is the default for "never", which isNewDay treats as a new
	 * day.
	 */
	private final String KEY_FB_LIKED = "fb_liked";
	private final String KEY_FB_SHARE_TIME = "fb_share_time";
	private final String KEY_FB_INVITE_TIME = "fb_invite_time";

	/**
	 * Role and server ids from the last showFacebookSharing call. They are sent with every status
	 * update after a share or invite, and are empty strings before that call.
	 */
	private String mFBShareRoleId = "";
	private String mFBShareServerId = "";


	private static LikeActionController mLikeActionController;

	/**
	 * imageUrl is opened as a local file path, not fetched over the network. The result is null
	 * when imageUrl is null, or when opening or decoding the file throws. The caller treats null
	 * as "share the link instead".
	 */
	private SharePhotoContent buildSharePhotoContent(Activity activity, FBShareInfo sp) {

		Bitmap image = null;
		SharePhoto photo = null;

		SharePhotoContent content = null;
		SharePhotoContent.Builder builder = new SharePhotoContent.Builder();

		// An empty string passes this check, but FileInputStream then fails on it, so the result
		// is still null.
		if (sp.imageUrl != null) {
			try {
				FileInputStream in = new FileInputStream(sp.imageUrl);
				image = BitmapFactory.decodeStream(in);
				in.close();
				photo = new SharePhoto.Builder().setBitmap(image).build();

				List<SharePhoto> photoList = new ArrayList<SharePhoto>();
				photoList.add(photo);
				builder.setPhotos(photoList);
			} catch (Exception e) {
				SdkLog.logError("invalid imageUrl!");
				return content;
			}
			content = builder.build();
		}

		return content;
	}

	/**
	 * Receives the outcome of the share dialog. onCancel is also called when the SDK reports
	 * success with a null result.
	 */
	public interface IFacebookSharingListener {

		public void onFailure(FacebookException e);

		public void onSuccess(String id);

		public void onCancel();
	}

	public interface IFacebookLikeListener {

		public void onLiked();

	}

	/**
	 * Used by FBAppInvites and handed to FBShareDialog. Each outcome calls exactly one of these
	 * methods.
	 */
	public interface IFacebookInvateListener {

		public void onCancel();

		public void onError();

		public void onSuccess();
	}

	public interface IFBLoginListener {

		public void onCancel();

		public void onFailure();

		public void onSuccess(LoginResult result);
	}

	/**
	 * Share request data. gameLink becomes the link content URL, and imageUrl is a local file path
	 * for a photo share. Every field defaults to an empty string, so toString prints no nulls
	 * unless a caller assigns one.
	 */
	public static class FBShareInfo {
		public String postTitle = "";
		public String content = "";
		public String gameLink = "";
		public String imageUrl = "";

		@Override
		public String toString() {
			return "title=" + postTitle + "content=" + content + "link=" + gameLink + "imageUrl=" + imageUrl;
		}
	}
	
	/**
	 * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
	 * the second test inside the lock stops two threads from each creating one.
	 */
	public static FacebookWrapper getInstance() {

		if (mSelf == null) {
			synchronized (FacebookWrapper.class) {
				if (mSelf == null)
					mSelf = new FacebookWrapper();
			}
		}

		return mSelf;
	}

	/**
	 * The constructor is public, so a separately built instance has its own callback manager,
	 * context and preferences, not those of the shared one.
	 */
	public FacebookWrapper() {

	}

	public void checkIfNewInvite() {

	}

	public void setNewInvite() {

	}

	/**
	 * Looks up the Facebook app package by name. getPackageInfo throws NameNotFoundException when
	 * the app is absent, and any exception is turned into false.
	 */
	private boolean isInstallFB(Context context) {
		boolean installed = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_PERMISSIONS);
			if (packageInfo != null) {
				installed = true;
			} else {
				installed = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			installed = false;
		}
		return installed;
	}

	/**
	 * Plain share: a success does not report to the server and does not stamp the local share
	 * time.
	 */
	public void share(Activity activity, FBShareInfo sharingParam, IFacebookSharingListener listener) {
		share(activity, sharingParam, listener, false);
	}

	/**
	 * A link content is always built first, as the fallback. A photo is only attempted when
	 * imageUrl is set, and only when the image is already cached or storage permission is held.
	 * Otherwise the permission prompt runs, and its callback opens the dialog in either case: with
	 * the photo if granted, with only the link if denied.
	 */
	public void share(final Activity activity, final FBShareInfo sharingParam, final IFacebookSharingListener listener, final boolean isNeedAddShareTime) {
		SdkLog.logInfo("Fb share info: " + sharingParam.toString());

		// Uri.parse does not validate the link, so an empty gameLink gives an empty URI rather
		// than an exception here.
		shareContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(sharingParam.gameLink)).build();

		if (!TextUtils.isEmpty(sharingParam.imageUrl)) {
			if (FileUtil.isImageCached(activity, sharingParam.imageUrl) || PermissionHelper.hasStoragePermissions(activity)) {
				photoContent = buildSharePhotoContent(activity, sharingParam);
			} else {
				// The result arrives asynchronously. The return below stops the dialog from
				// opening now, so it opens exactly once, from the callback.
				PermissionHelper.requestStorage(activity, new PermissionCallback() {
					@Override
					public void onGranted(String[] permissions) {
						photoContent = buildSharePhotoContent(activity, sharingParam);
						showShareDialog(activity, listener, isNeedAddShareTime, sharingParam);
					}

					@Override
					public void onDenied(String[] permissions) {
						// Cleared so that a photo from an earlier call is not shared after a
						// denial.
						photoContent = null;
						showShareDialog(activity, listener, isNeedAddShareTime, sharingParam);
					}
				});
				return;
			}
		}

		showShareDialog(activity, listener, isNeedAddShareTime, sharingParam);
	}

	/**
	 * Registers a fresh callback on the shared manager on every call and then shows the dialog.
	 * The callback only runs after the host activity forwards its result through
	 * FBOnActivityResult.
	 */
	private void showShareDialog(final Activity activity, final IFacebookSharingListener listener, final boolean isNeedAddShareTime, final FBShareInfo sharingParam) {
		ShareDialog dialog = new ShareDialog(activity);

		if (mCallbackManager == null) {
			mCallbackManager = CallbackManager.Factory.create();
		}
		
		try{
			dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result r) {
					// The server report and local stamp happen before the listener is told, and
					// they happen even when no listener was given. Only the dialog's share button
					// passes true here.
					if (r != null && isNeedAddShareTime) {
						sendShareSuccStat();
					}

					if (listener == null) {
						SdkLog.logInfo("Fb share callback cancel, listener is null");
					} else if (r == null) {
						SdkLog.logInfo("Fb share r is null, cancel");
						listener.onCancel();
					} else {
						SdkLog.logInfo("Fb share success, postId=" + r.getPostId());
						listener.onSuccess(r.getPostId());
					}
				}

				@Override
				public void onError(FacebookException e) {
					SdkLog.logInfo("Fb share error: " + e.getMessage());
					if (listener != null) {
						listener.onFailure(e);
					}
				}

				@Override
				public void onCancel() {
					SdkLog.logInfo("Fb share cancel");
					if (listener != null) {
						listener.onCancel();
					}
				}
			});

			// Photos can only be shared through the installed Facebook app
			if(photoContent != null && !TextUtils.isEmpty(sharingParam.imageUrl)){
				try{
					// getApplicationInfo throws NameNotFoundException when the Facebook app is
					// absent, which sends control to the link share below.
					activity.getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_UNINSTALLED_PACKAGES);
					dialog.show(photoContent);
				} catch (PackageManager.NameNotFoundException e){
					SdkLog.logError("没有安装FB 客户端，无法分享图片");
					dialog.show(shareContent);
				}
			}else {
				dialog.show(shareContent);				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before login, invites or the sharing dialog: it initializes the SDK and sets the
	 * callback manager and context those paths use. Any exception is swallowed, which leaves the
	 * fields at their earlier values.
	 */
	public void FBInit(Context ctx) {
		try {
			FacebookSdk.sdkInitialize(ctx);
			mCallbackManager = CallbackManager.Factory.create();
			mContext = ctx;

			FB_FNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/files/fbs";
			SdkLog.logDebug("ssjjSdkLog", "facebook wrapper initialized");
		} catch (Exception e) {
		}

	}

	/**
	 * The host activity has to call this from its onActivityResult. Without it, none of the
	 * registered login, share or invite callbacks ever fire.
	 */
	public void FBOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null)
			SdkLog.logDebug("ssjjSdkLog", "facebook wrapper activityResult data = " + data.toString());

		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Registers the login callback on the LoginManager each time it is called. With a current
	 * token it goes straight to the server. Otherwise it starts the Facebook login UI, and the
	 * callback's onSuccess then calls loginByToken with the new token. Cancel and error go to the
	 * listener, the error wrapped in a WelvarenException built from its message.
	 */
	public void FBLogin(final Activity activity, final WelvarenDialogListener listener) {

		// Relies on mCallbackManager from FBInit. The login result is delivered through
		// FBOnActivityResult.
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {

				SdkLog.logDebug("ssjjSdkLog", "facebook login onSuccess accesstoken = ***");
				SdkLog.logDebug("ssjjSdkLog", "facebook login onSuccess ApplicationId = " + loginResult.getAccessToken().getApplicationId());
				SdkLog.logDebug("ssjjSdkLog", "facebook login onSuccess UserId = " + loginResult.getAccessToken().getUserId());

				loginByToken(activity, loginResult.getAccessToken().getToken(), listener);
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					SdkLog.logDebug("ssjjSdkLog", "facebook login onCancel");
					listener.onCancel();
				}

			}

			@Override
			public void onError(FacebookException error) {
				if (listener != null) {
					SdkLog.logDebug("ssjjSdkLog", "facebook login onError = " + error.toString());

					listener.onWelvarenException(new WelvarenException(error.getMessage()));
				}
			}
		});

		SdkLog.logDebug("ssjjSdkLog", "entering facebook wrapper login");

		AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();

		// With a current token, no login UI is shown: the token goes straight to the server.
		if (fbAccessToken != null) {
			SdkLog.logDebug("ssjjSdkLog", "facebook wrapper auto login");
			SdkLog.logDebug("ssjjSdkLog", "facebook login already accesstoken = ***");
			SdkLog.logDebug("ssjjSdkLog", "facebook login already ApplicationId = " + fbAccessToken.getApplicationId());
			SdkLog.logDebug("ssjjSdkLog", "facebook login already UserId = " + fbAccessToken.getUserId());
			loginByToken(activity, fbAccessToken.getToken(), listener);
		} else {
			SdkLog.logDebug("ssjjSdkLog", "facebook wrapper login");
			// Only the public_profile read permission is requested.
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		}

	}

	/**
	 * Signs in to the SDK's server with the Facebook token; the reply goes to the listener.
	 */
	private void loginByToken(Activity activity, String token, WelvarenDialogListener listener) {
		// Session login parameters are added first and the Facebook token after them. The URL is
		// the API base plus the token-login path, and the coordinator's googleLogin call performs
		// the request.
		WelvarenParameters parameters = new WelvarenParameters();
		SdkSession.getInstance().addLoginParameters(mContext, parameters);
		parameters.add("token", token);
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/user/login_facebook_by_token";
		LoginCoordinator.getInstance().googleLogin(activity, url, parameters, listener);
	}

	/**
	 * Only the Facebook SDK login is cleared here. No other session state is touched in this
	 * method.
	 */
	public void FBLogout() {
		SdkLog.logDebug("ssjjSdkLog", "entering facebook wrapper logout");
		LoginManager.getInstance().logOut();
	}

	/**
	 * Does nothing except write a debug log when the invite dialog cannot be shown, so the
	 * listener gets no callback in that case. On success the method does several things: it logs
	 * the result bundle, reports the invite to the game server, stamps the local invite time, and
	 * then calls listener.onSuccess without waiting for the server.
	 */
	public void FBAppInvites(Activity activity, String applinkUrl, String previewImageUrl, final IFacebookInvateListener listener) {

		if (AppInviteDialog.canShow()) {
			SdkLog.logDebug("ssjjSdkLog", "AppInviteDialog.canShow()");

			AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(applinkUrl).setPreviewImageUrl(previewImageUrl).build();

			AppInviteDialog inviteDialog = new AppInviteDialog(activity);
			inviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {

				@Override
				public void onSuccess(AppInviteDialog.Result result) {

					SdkLog.logDebug("ssjjSdkLog", "facebook invite result = " + result.toString());
					Bundle bundle = result.getData();
					for (String key : bundle.keySet()) {
						SdkLog.logDebug("ssjjSdkLog", "facebook invite result key  = " + key + " , value = " + bundle.get(key));
					}

					String url;

					// Uses the configured server URL when it is non-empty. Otherwise it uses a
					// built-in release host, or the demo host when debug logging is on. The same
					// choice is made in showFacebookSharing and sendShareSuccStat.
					if (!(SdkLog.isDebugEnabled())) {
						url = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "https://mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/updateFbStatus";
					} else {
						url = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "http://demo.mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/updateFbStatus";
					}
					WelvarenParameters parameters = new WelvarenParameters();

					SdkSession.getInstance().addLoginParameters(mContext, parameters);

					// Uses the role and server ids from the last showFacebookSharing call. They
					// are empty strings if that call never happened.
					parameters.add("role_id", mFBShareRoleId);
					parameters.add("server_id", mFBShareServerId);
					// Exactly one flag is true, marking this report as an invite.
					parameters.add("fb_liked", "false");
					parameters.add("fb_shared", "false");
					parameters.add("fb_invited", "true");
					parameters.add("oauth_token", Welvaren.getAccessToken().getToken());
					// The server reply is only logged, and a failure is ignored, so the local
					// stamp below is written either way.
					VolleyHttp.getInstance().sendGet(mContext, url, parameters, new VolleyHttp.Callback() {

						@Override
						public void onFailure(VolleyError error) {

						}

						@Override
						public void onSuccess(String responseString) {
							SdkLog.logDebug("ssjjSdkLog", "facebook invite status update: " + responseString);
						}
					});

					new Date(System.currentTimeMillis());
					// The value is epoch milliseconds as a string, because showFacebookSharing
					// reads it back with Long.valueOf. The stamp is skipped when no sharing dialog
					// has opened the per-role preferences.
					if (mFbPref != null) {
						mFbPref.edit().putString(KEY_FB_INVITE_TIME, String.valueOf(System.currentTimeMillis())).apply();
					}
					listener.onSuccess();
				}

				@Override
				public void onError(FacebookException e) {
					listener.onError();
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});

			inviteDialog.show(content);
		} else {
			SdkLog.logDebug("ssjjSdkLog", "AppInviteDialog can not Show");
		}
	}

	public interface IFBInviteListener {
		public void onFailure(FacebookException e);

		public void onSuccess();

		public void onCancel();
	}

	/**
	 * Shows a game request with the given message. Its outcome reaches the listener through the
	 * shared callback manager, so FBOnActivityResult is needed here as well.
	 */
	public void FBGameInvites(Activity activity, String message, final IFBInviteListener listener) {
		GameRequestDialog dialog = new GameRequestDialog(activity);
		dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {

			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				listener.onSuccess();
			}

			@Override
			public void onError(FacebookException e) {
				listener.onFailure(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});

		GameRequestContent.Builder builder = new GameRequestContent.Builder().setMessage(message);
		GameRequestContent content = builder.build();
		dialog.show(content);
	}

	public interface IFBInvitableFriendList {
		public void onError();

		public void onSuccess();
	}

	/**
	 * Sends an asynchronous Graph API GET to the current user's invitable_friends edge. Only
	 * success or error reaches the listener, and the response data is not passed on. It calls
	 * getUserId on the current token, so it expects a logged-in user.
	 */
	public void FBGetInvitableFriends(final IFBInvitableFriendList listener) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		String requestInviteParam = "/" + accessToken.getUserId() + "/invitable_friends";
		GraphRequest invitableFriendsRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), requestInviteParam, null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					listener.onError();
				} else {
					listener.onSuccess();
				}
			}
		});
		invitableFriendsRequest.executeAsync();
	}

	/**
	 * Assigned by FBInit to an fbs path under the app's folder in external storage.
	 */
	private String FB_FNAME = "";

	/**
	 * Writes the text to a file named fbs_ plus the current suid under the app's folder in
	 * external storage. It does this only when external storage is mounted, and creates the folder
	 * first if needed. Write errors are printed and the method returns.
	 */
	private void saveFile(Context ctx, String text) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			String fileName = "fbs_" + Welvaren.getInstance().getSuid();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/files/";
			File directory = new File(path);
			if (!directory.exists())
				directory.mkdirs();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path + fileName);
				fos.write(text.getBytes());
				fos.close();
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

		}

	}

	private void setLocalSavedDeviceId(String deviceId) {
		// commit writes synchronously. The two setters below use apply, which writes in the
		// background.
		mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).edit().putString("ssjjsylocaldeviceid", deviceId).commit();
		SdkLog.logDebug("ssjjSdkLog", "setLocalSavedDeviceId: " + deviceId);
	}

	private void setLocalSavedDidAuth(String didAuth) {
		mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).edit().putString("ssjjsylocaldidauth", didAuth).apply();
		SdkLog.logDebug("ssjjSdkLog", "PREFER_DATA_LOCAL_SAVED_DIDAUTH: ***");
	}

	private void setLocalSavedToken(String token) {
		mContext.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).edit().putString("ssjjsylocalstring", token).apply();
		SdkLog.logDebug("ssjjSdkLog", "setLocalSavedToken: ***");
	}

	/**
	 * First stores the role and server ids and opens per-role preferences. It then fetches the
	 * like, share and invite status from the game server. Both replies lead to the same isNewDay
	 * checks and the same dialog. The server reply uses server times; a failed request uses the
	 * times stored on this device.
	 */
	public void showFacebookSharing(final Activity activity, final FBShareInfo sharingParam, final String facebookPageId, final String gameLink,
			String imgUrl, IFacebookLikeListener likeListener, IFacebookInvateListener inviteListener, final IFacebookSharingListener sharingListener, String roleId,
			String serverId) {

		mFBShareRoleId = roleId;
		mFBShareServerId = serverId;

		// gameLink from the share info, not the separate gameLink argument, becomes the fallback
		// page the like tab opens.
		final String fnLikeWebUrl = sharingParam.gameLink;
		mgLikedListener = likeListener;

		// The file is named after the role id, so each role keeps its own share and invite times.
		mFbPref = activity.getSharedPreferences(roleId, Activity.MODE_PRIVATE);

		String facebookUrl = null;

		if (!SdkLog.isDebugEnabled()) {
			facebookUrl = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "https://mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/getFbStatus";
		} else {
			facebookUrl = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "http://demo.mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/getFbStatus";
		}
		WelvarenParameters parameters = new WelvarenParameters();
		// mContext comes from FBInit, so FBInit has to have run before this request is built.
		SdkSession.getInstance().addLoginParameters(mContext, parameters);
		parameters.add("role_id", roleId);
		parameters.add("server_id", serverId);

		VolleyHttp.getInstance().sendGet(mContext, facebookUrl, parameters, new VolleyHttp.Callback() {
			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logInfo("Get fb status from local");
				boolean isLiked = mFbPref.getBoolean(KEY_FB_LIKED, false);
				// The "0" default means "never", so with no stored time both actions are allowed.
				long shared = Long.valueOf(mFbPref.getString(KEY_FB_SHARE_TIME, "0"));
				long invited = Long.valueOf(mFbPref.getString(KEY_FB_INVITE_TIME, "0"));
				long current = System.currentTimeMillis();
				SdkLog.logInfo("fb status: liked: " + isLiked);
				SdkLog.logInfo("fb status: shared time: " + shared);
				SdkLog.logInfo("fb status: invited time: " + invited);
				SdkLog.logInfo("fb status: current time: " + current);
				SdkLog.logInfo("system current time: " + System.currentTimeMillis());

				boolean canShare = isNewDay(current, shared);
				boolean canInvite = isNewDay(current, invited);
				SdkLog.logInfo("fb status: can share ? " + canShare);
				SdkLog.logInfo("fb status: can invite ? " + canInvite);

				new FBShareDialog(activity, sharingParam, facebookPageId, fnLikeWebUrl, imgUrl, likeListener, inviteListener, sharingListener, canShare, canInvite).show();
			}

			@Override
			public void onSuccess(String responseString) {

				try {
					SdkLog.logInfo("Get fb status from server");
					JSONObject jsonObject = new JSONObject(responseString);
					boolean isLiked = jsonObject.optBoolean("fb_liked");
					// optString returns an empty string for a missing key. Long.valueOf then
					// throws, the catch below prints it, and no dialog opens.
					long shared = Long.valueOf(jsonObject.optString("fb_shared_time"));
					long invited = Long.valueOf(jsonObject.optString("fb_invited_time"));
					long current = Long.valueOf(jsonObject.optString("time"));
					// Server times are in seconds
					shared = shared * 1000;
					invited = invited * 1000;
					current = current * 1000;

					SdkLog.logInfo("fb status: liked: " + isLiked);
					SdkLog.logInfo("fb status: shared time: " + shared);
					SdkLog.logInfo("fb status: invited time: " + invited);
					SdkLog.logInfo("fb status: current time: " + current);
					SdkLog.logInfo("system current time: " + System.currentTimeMillis());

					// current is server time here, so the day boundary follows the server clock
					// rather than the device clock.
					boolean canShare = isNewDay(current, shared);
					boolean canInvite = isNewDay(current, invited);
					SdkLog.logInfo("fb status: can share ? " + canShare);
					SdkLog.logInfo("fb status: can invite ? " + canInvite);

					new FBShareDialog(activity, sharingParam, facebookPageId, fnLikeWebUrl, imgUrl, likeListener, inviteListener, sharingListener, canShare, canInvite).show();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	// True when there was no earlier action or the day of "current" starts after it
	private boolean isNewDay(long current, long lastTimeStamp) {
		boolean isNew = true;
		// Finds the start of current's day. It formats current's day, month and year, then parses
		// that string back with the default time zone, which yields local midnight. Example: last
		// action at 23:00 yesterday is before today's midnight, giving true. Last action at 08:00
		// today is not, giving false.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date currentTimeStamp = new Date(current);
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(currentTimeStamp);
		int d = currentCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, hence the +1 to match the MM field in the pattern.
		int m = currentCalendar.get(Calendar.MONTH) + 1;
		int y = currentCalendar.get(Calendar.YEAR);

		String todayDate = String.valueOf(d) + "/" + String.valueOf(m) + "/" + String.valueOf(y);

		Date todayStart = null;

		try {
			todayStart = sdf.parse(todayDate);
			SdkLog.logDebug("ssjjSdkLog", "Today date is " + todayStart);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A zero timestamp means no recorded action, so the result stays true.
		if (lastTimeStamp != 0) {
			Date lastTimeStampDate = new Date(lastTimeStamp);

			SdkLog.logInfo("Action date = " + lastTimeStampDate);

			// A failed parse leaves todayStart null, which counts as "not a new day". So does a
			// last action later than current, for example when the clocks disagree.
			if (todayStart != null && todayStart.after(lastTimeStampDate)) {
				SdkLog.logInfo("Today is after");
			} else {
				SdkLog.logInfo("Today is not after");
				isNew = false;
			}
		}

		return isNew;
	}

	/**
	 * Two-tab dialog, Like and Share, built in onCreate. It reads the outer instance's context for
	 * orientation and calls the outer share method. mCanShare decides whether the share button is
	 * enabled; mCanInvite is stored as well.
	 */
	class FBShareDialog extends Dialog {
		private Activity mActivity;
		private FBShareInfo mSharingParams;
		private String mFacebookPageId;
		private String mAppLink;
		private String mImgUrl;
		private IFacebookLikeListener mLikedListener;
		private IFacebookInvateListener mInviteListener;
		private IFacebookSharingListener mSharingListener;
		private boolean mCanShare = true;
		private boolean mCanInvite = true;

		/**
		 * The last two flags are the isNewDay results worked out in showFacebookSharing.
		 */
		public FBShareDialog(Activity activity, FBShareInfo sharingParams, String facebookPageId, String appLink, String imgUrl, IFacebookLikeListener mLikedListener,
				IFacebookInvateListener mInviteListener, IFacebookSharingListener mSharingListener, boolean mCanShare, boolean mCanInvite) {
			super(activity);
			mActivity = activity;
			mSharingParams = sharingParams;
			mFacebookPageId = facebookPageId;
			mAppLink = appLink;
			mImgUrl = imgUrl;
			this.mLikedListener = mLikedListener;
			this.mInviteListener = mInviteListener;
			this.mSharingListener = mSharingListener;
			this.mCanShare = mCanShare;
			this.mCanInvite = mCanInvite;
		}

		public FBShareDialog(Context context) {
			super(context);
		}

		/**
		 * Touches outside do not close the dialog. The close button and the back key do.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setCanceledOnTouchOutside(false);
			init();
		}

		void init() {

			// Sizes are given in dp and converted to pixels for the current display. The landscape
			// window is 490 by 309 dp.
			int sdk_sharing_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 490, mActivity.getResources().getDisplayMetrics());
			int sdk_sharing_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mActivity.getResources().getDisplayMetrics());
			int content_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics());
			int btn_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, mActivity.getResources().getDisplayMetrics());
			int btn_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mActivity.getResources().getDisplayMetrics());
			int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics());

			int uiHost_paddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mActivity.getResources().getDisplayMetrics());
			int uiHost_paddingRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mActivity.getResources().getDisplayMetrics());
			int uiHost_paddingTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics());

			int window_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 490, mActivity.getResources().getDisplayMetrics());

			int window_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 309, mActivity.getResources().getDisplayMetrics());

			int btn_padding_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
			int btn_padding_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mActivity.getResources().getDisplayMetrics());
			int btn_padding_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
			int btn_padding_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());

			// Smaller dialog when not in landscape
			if (!OrientationUtils.isLandscape(FacebookWrapper.this.mContext)) {
				sdk_sharing_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, mActivity.getResources().getDisplayMetrics());
				sdk_sharing_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, mActivity.getResources().getDisplayMetrics());
				content_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics());
				tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics());
				window_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, mActivity.getResources().getDisplayMetrics());
				window_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, mActivity.getResources().getDisplayMetrics());
			}

			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mActivity.getResources().getDisplayMetrics());

			Window window = this.getWindow();
			// The no-title feature is requested before setContentView at the end of init; that
			// ordering is required.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int theme = 1;
			getContext().setTheme(theme);
			WindowManager.LayoutParams lp = window.getAttributes();
			this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			lp.width = window_width;
			lp.height = window_height;
			// Asks for landscape orientation while this window is shown.
			lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			lp.gravity = Gravity.CENTER;
			window.setAttributes(lp);

			// The root frame stacks the tab container and the close button, which is placed at the
			// top right.
			FrameLayout root = new FrameLayout(mActivity);

			LinearLayout container = new LinearLayout(mActivity);
			container.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			root.addView(container, containerLp);

			TabHost uiTabHost = new TabHost(mActivity, null);

			// TabHost.setup locates its parts by these framework ids, tabhost, tabs and
			// tabcontent. All three views must be in place before setup runs.
			uiTabHost.setId(android.R.id.tabhost);
			uiTabHost.setPadding(uiHost_paddingLeft, uiHost_paddingTop, uiHost_paddingRight, 0);

			container.addView(uiTabHost, new LinearLayout.LayoutParams(sdk_sharing_width, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout inner = new LinearLayout(mActivity);
			inner.setOrientation(LinearLayout.VERTICAL);

			uiTabHost.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sdk_sharing_height));

			TabWidget uiTabWidget = new TabWidget(mActivity);
			uiTabWidget.setId(android.R.id.tabs);

			LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			inner.addView(uiTabWidget, linearLP);

			FrameLayout mFrameLayout = new FrameLayout(mActivity);
			mFrameLayout.setId(android.R.id.tabcontent);
			inner.addView(mFrameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Bottom bars holding the tab buttons
			final RelativeLayout.LayoutParams innerLikeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			innerLikeParams.width = sdk_sharing_width;
			innerLikeParams.height = content_height;
			innerLikeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			final RelativeLayout.LayoutParams innerShareParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			innerShareParams.width = sdk_sharing_width;
			innerShareParams.height = content_height;
			innerShareParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			RelativeLayout.LayoutParams innerInviteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			innerInviteParams.width = sdk_sharing_width;
			innerInviteParams.height = content_height;
			innerInviteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			ImageButton closeButton = new ImageButton(mActivity);
			closeButton.setBackgroundDrawable(AppUtil.loadDrawable(mActivity, "facebook_close.png"));

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});

			int closeBtnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mActivity.getResources().getDisplayMetrics());
			FrameLayout.LayoutParams closeBtnLP = new FrameLayout.LayoutParams(closeBtnWidth, closeBtnWidth);
			closeBtnLP.gravity = Gravity.RIGHT;
			root.addView(closeButton, closeBtnLP);

			// setup must come after the tabs and tabcontent views are added, and before any
			// newTabSpec or addTab call.
			uiTabHost.setup();
			TabHost.TabSpec likePage = uiTabHost.newTabSpec("fb_like");

			// TabHost calls this factory to build the Like tab's content.
			likePage.setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String arg0) {

					RelativeLayout likeContainer = new RelativeLayout(mActivity);
					likeContainer.setId(ID_FB_LIKE);

					RelativeLayout.LayoutParams btnlikeInnerlayout = null;

					// Both tabs share this background color for the bar behind the button.
					int fbBackColor = Color.parseColor("#3B5998");
					RelativeLayout likeInner = new RelativeLayout(mActivity);
					likeInner.setId(ID_INNER_FB_LIKE);
					likeInner.setBackgroundColor(fbBackColor);

					btnlikeInnerlayout = new RelativeLayout.LayoutParams(0, 0);
					btnlikeInnerlayout.width = btn_width;
					btnlikeInnerlayout.height = btn_height;
					btnlikeInnerlayout.addRule(RelativeLayout.CENTER_IN_PARENT);

					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// The picture fills the space above the bar. That works only because likeInner
					// has an id.
					layout.addRule(RelativeLayout.ABOVE, likeInner.getId());

					ImageView likeImg = new ImageView(mActivity);
					likeImg.setImageDrawable(AppUtil.loadDrawable(mActivity, "like_fc.jpg"));
					likeImg.setScaleType(ImageView.ScaleType.FIT_XY);
					likeImg.setLayoutParams(layout);

					Button likeBtn = new Button(mActivity);
					likeBtn.setText(LangHelper.getString("fb_like_btn"));
					likeBtn.setEnabled(true);
					likeBtn.setBackgroundDrawable(buttonStateChangeSelector("#0084ff", "#006fff"));
					likeBtn.setGravity(Gravity.CENTER);
					likeBtn.setTextColor(Color.parseColor("#fffffe"));
					likeBtn.setTextSize(14.0F);
					likeBtn.setPadding(btn_padding_left, btn_padding_top, btn_padding_right, btn_padding_bottom);
					likeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Open the page in the Facebook app, else fall back to the like view
							try {
								// When the Facebook app cannot handle the page URI, startActivity
								// throws and the fallback like view opens on mAppLink.
								Intent likeIntent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/" + mFacebookPageId));
								mActivity.startActivity(likeIntent);
							} catch (Exception ex) {
								FbLikeView view = new FbLikeView(mActivity, mAppLink);
								view.show();
							}

							// The dialog closes whichever branch ran.
							dismiss();
						}
					});

					likeInner.addView(likeBtn, btnlikeInnerlayout);
					likeContainer.addView(likeInner, innerLikeParams);

					likeContainer.addView(likeImg);

					return likeContainer;
				}

			});

			likePage.setIndicator(LangHelper.getString("fb_like_btn"));
			uiTabHost.addTab(likePage);

			TabHost.TabSpec sharePage = uiTabHost.newTabSpec("fb_share");
			sharePage.setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String arg0) {

					RelativeLayout shareContainer = new RelativeLayout(mActivity);
					shareContainer.setId(ID_FB_SHARE);

					RelativeLayout.LayoutParams btnShareInnerlayout = null;

					int fbShareBackColor = Color.parseColor("#3B5998");
					RelativeLayout shareInner = new RelativeLayout(mActivity);
					shareInner.setId(ID_INNER_FB_SHARE);
					shareInner.setBackgroundColor(fbShareBackColor);

					btnShareInnerlayout = new RelativeLayout.LayoutParams(0, 0);
					btnShareInnerlayout.width = btn_width;
					btnShareInnerlayout.height = btn_height;
					btnShareInnerlayout.addRule(RelativeLayout.CENTER_IN_PARENT);

					Button shareBtn = new Button(mActivity);
					shareBtn.setId(ID_FB_BTN_SHARE);

					// When a share was already recorded today, the button is grey and disabled, so
					// its click handler cannot run.
					if (mCanShare) {
						shareBtn.setText(LangHelper.getString("fb_share_able"));
						shareBtn.setEnabled(true);
						shareBtn.setBackgroundDrawable(buttonStateChangeSelector("#0084ff", "#006fff"));
					} else {
						shareBtn.setText(LangHelper.getString("fb_share_unable"));
						shareBtn.setEnabled(false);
						shareBtn.setBackgroundColor(Color.parseColor("#84878c"));
					}

					shareBtn.setGravity(Gravity.CENTER);
					shareBtn.setTextColor(Color.parseColor("#fffffe"));
					shareBtn.setTextSize(14.0F);
					shareBtn.setPadding(btn_padding_left, btn_padding_top, btn_padding_right, btn_padding_bottom);
					shareBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// true here means a successful share reports to the server and stamps
							// the local share time. That stamp is what disables this button on
							// later openings the same day.
							FacebookWrapper.this.share(mActivity, mSharingParams, mSharingListener, true);
							dismiss();
						}
					});

					ImageView shareImg = new ImageView(mActivity);
					shareImg.setImageDrawable(AppUtil.loadDrawable(mActivity, "share_fc.jpg"));
					shareImg.setScaleType(ImageView.ScaleType.FIT_XY);

					RelativeLayout.LayoutParams layoutShare = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// Places the picture above the bar, which is why the bar has an id.
					layoutShare.addRule(RelativeLayout.ABOVE, shareInner.getId());

					shareInner.addView(shareBtn, btnShareInnerlayout);
					shareContainer.addView(shareInner, innerShareParams);
					shareContainer.addView(shareImg, layoutShare);

					return shareContainer;
				}
			});

			sharePage.setIndicator(LangHelper.getString("fb_share_able"));
			uiTabHost.addTab(sharePage);

			// Tab indicators are indexed in addTab order, 0 for Like and 1 for Share, so these
			// lines must follow both addTab calls. The selected tab gets the lighter color.
			uiTabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(tabStateChangeSelector("#3B5998", "#7c8fc8"));
			uiTabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(tabStateChangeSelector("#3B5998", "#7c8fc8"));

			// The widget gave each indicator layout params when the tabs were added, so they can
			// be changed in place here.
			uiTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabHeight;
			uiTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tabHeight;

			setContentView(root);

		}

		/**
		 * Back goes through the normal dialog back handling and then dismisses.
		 */
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			dismiss();
		}

	}

	/**
	 * The pressed color is added first because StateListDrawable uses the first entry that
	 * matches. The negated attribute selects "not pressed".
	 */
	public StateListDrawable buttonStateChangeSelector(String preColor, String afterColor) {
		ColorDrawable normalDrawable, pressedDrawable;
		normalDrawable = new ColorDrawable(Color.parseColor(preColor));
		pressedDrawable = new ColorDrawable(Color.parseColor(afterColor));
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed, }, pressedDrawable);
		drawable.addState(new int[] { -android.R.attr.state_pressed, }, normalDrawable);
		return drawable;

	}

	/**
	 * Same pattern keyed on selection: afterColor marks the selected tab and preColor the others.
	 */
	public StateListDrawable tabStateChangeSelector(String preColor, String afterColor) {
		ColorDrawable unselectedDrawable, selectedDrawable;
		unselectedDrawable = new ColorDrawable(Color.parseColor(preColor));
		selectedDrawable = new ColorDrawable(Color.parseColor(afterColor));
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		drawable.addState(new int[] { -android.R.attr.state_selected }, unselectedDrawable);
		return drawable;
	}

	/**
	 * Reports a successful share to the game server and stamps the local share time. The server
	 * reply is only logged, and the stamp is written right away, whether or not the request
	 * succeeds.
	 */
	private void sendShareSuccStat() {
		String facebookUrl;

		if (!(SdkLog.isDebugEnabled())) {
			facebookUrl = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "https://mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/updateFbStatus";
		} else {
			facebookUrl = (TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl()) ? "http://demo.mobile-api.example" : CustomConfig.getInstance().getServerUrl()) + "/api/updateFbStatus";
		}

		WelvarenParameters parameters = new WelvarenParameters();
		SdkSession.getInstance().addLoginParameters(mContext, parameters);
		parameters.add("role_id", mFBShareRoleId);
		parameters.add("server_id", mFBShareServerId);
		parameters.add("fb_liked", "false");
		// Exactly one flag is true, marking this report as a share.
		parameters.add("fb_shared", "true");
		parameters.add("fb_invited", "false");
		parameters.add("oauth_token", Welvaren.getAccessToken().getToken());
		VolleyHttp.getInstance().sendGet(mContext, facebookUrl, parameters, new VolleyHttp.Callback() {
			@Override
			public void onFailure(VolleyError error) {
				SdkLog.logInfo("Fb sharing status update failed");
			}

			@Override
			public void onSuccess(String responseString) {
				SdkLog.logInfo("Fb sharing status update success " + responseString);
			}
		});

		// The preferences exist only after showFacebookSharing. The value is epoch milliseconds as
		// a string, read back with Long.valueOf.
		if (mFbPref != null) {
			mFbPref.edit().putString(KEY_FB_SHARE_TIME, String.valueOf(System.currentTimeMillis())).apply();
		}
	}
	
}
