/*
 * Shows web pages in one full-screen translucent dialog that hosts a WebView, for the
 * customer-service pages and the Sign in with Apple flow. setActivity must be called before any
 * show method, because the dialog, the spinner, the alerts and the permission requests all use the
 * stored activity and context. showUrl creates the dialog and spinner when they are missing and
 * loads each URL into a fresh WebView. DialogWebViewClient watches navigations for special URLs
 * that close the dialog, show errors, end the process or finish the Apple login. Images picked for
 * file inputs pass from DialogChromeClient through the host activity's onActivityResult back to
 * the page, and the saved copies are deleted when the dialog closes.
 */
package com.welvaren.kr.login.core.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.tstore.AppUtil;
import com.welvaren.kr.login.callback.LoginResultCallback;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.params.ParamStore;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.ImageUtils;
import com.welvaren.util.ToastUtils;
import com.welvaren.util.FileSizeUtils;
import com.welvaren.util.permission.PermissionCallback;
import com.welvaren.util.permission.PermissionHelper;
import com.welvaren.util.prefs.PrefsReader;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏网页弹窗
 * 用于用户中心页面展示，IOS 登录
 */
public class WelvarenWebViewDialog {

    /**
     * Page WebView that is currently the dialog's content; showUrl replaces it on every call and
     * destroys the previous one, and it is set to null when the page closes its own window.
     */
    private WebView webView;
    /**
     * Created on demand by showUrl and set back to null by closeDialog, so the next showUrl after
     * a close builds a new dialog.
     */
    private Dialog dialog;
    /**
     * Spinner shown from showUrl until a page starts loading; like dialog it is created on demand
     * and dropped by closeDialog.
     */
    private ProgressDialog loadingDialog;
    /**
     * setActivity sets this to the same object as activity; Context-only calls use this field,
     * while permission requests and startActivityForResult use activity.
     */
    private Context context;
    private Activity activity;
    /**
     * Passed to the Apple login call when the redirect arrives; set by showIosLogin and kept until
     * the next call.
     */
    private boolean iosBind = false;
    /**
     * Random value sent as "state" in the Apple authorize request; the redirect must return the
     * same value, and it is cleared at the first comparison so it can match only once.
     */
    private String iosState;
    /**
     * Receives the outcome of the Apple login; set by showIosLogin, and each result is forwarded
     * only when it is non-null.
     */
    private WelvarenDialogListener listener;

    /**
     * Child WebView shown in place of webView after a page opens a new window; null when no popup
     * is showing.
     */
    private WebView popupWebView;
    /**
     * The page's pending file-chooser callback; every path that answers it also sets it to null so
     * it is not answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Uris of compressed image copies handed to pages; closeDialog deletes each of them and
     * empties the list.
     */
    private List<Uri> pendingUris = new ArrayList<>();

    /**
     * Returns the one shared instance, which the enum holder builds when Singleton is first
     * initialised; the JVM runs that initialisation only once.
     */
    public static WelvarenWebViewDialog getInstance() {
        return Singleton.INSTANCE.getInstance();
    }

    private enum Singleton {
        INSTANCE;
        private WelvarenWebViewDialog singleton;

        Singleton() {
            singleton = new WelvarenWebViewDialog();
        }

        public WelvarenWebViewDialog getInstance() {
            return singleton;
        }
    }

    /**
     * Fills 16 bytes from SecureRandom and writes each as two lowercase hex digits, giving a
     * 32-character string; masking with 0xff turns a byte such as -1 into 255, which prints as
     * "ff".
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Frees the bitmap's pixel memory; the checks make a null bitmap or one already recycled a
     * no-op.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * On API 28 and later the dialog also hides the status and navigation bars; the sticky flag
     * makes bars revealed by a swipe hide again by themselves.
     */
    private void applyImmersiveFlags(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only on API 28 and above: copies the activity window's attributes so the dialog
            // matches the game's fullscreen layout.
            window.setAttributes(activity.getWindow().getAttributes());
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Builds a translucent dialog with no title that fills the screen, with zero margins and
     * centred gravity.
     */
    private Dialog createDialog() {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent);
        Window window = dialog.getWindow();
        // Window features must be requested before content is set; showUrl calls setContentView
        // only after this dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        lp.horizontalMargin = 0.0f;
        lp.verticalMargin = 0.0f;
        lp.horizontalWeight = 1.0f;
        lp.verticalWeight = 1.0f;
        window.setAttributes(lp);

        // Runs last because on API 28 and later it replaces the whole attribute set chosen above
        // with the activity window's attributes.
        applyImmersiveFlags(window);

        return dialog;

    }

    /**
     * Hands the inquiry URL to the login wrapper; when the callback status equals
     * LoginCode.getCode5(), the "webViewUrl" it returns is shown in this dialog, and the params
     * are cleared afterwards.
     */
    private void loadInquiryPage(Context context) {
        // '/passport/inquiry/?是旧的用户反馈中心
        String weburl = WelvarenNetConfig.getInstance().getApiUrl() + "/passport/inquiry/?";
        WelvarenLoginWrapper.loadLoginWebView(context, weburl, new LoginResultCallback() {
            @Override
            public void onLoginResult(int status, String msg, ParamStore params) {
                if (status == LoginCode.getCode5()) {
                    showUrl(params.getString("webViewUrl"));
                }

                if (params != null) {
                    params.clear();
                }
            }
        });
    }

    /**
     * Builds a fresh page WebView with JavaScript, DOM storage, file access and multiple-window
     * support, wired to this class's two clients.
     */
    private WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        LangHelper.changeLanguage(LangHelper.getLanguage());
        if (SdkLog.isDebugEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging of page content is turned on only when SDK debug logging is
                // enabled and the device runs API 19 or later.
                webView.setWebContentsDebuggingEnabled(true);
            }
        }
        webView.setVerticalScrollBarEnabled(false);
        //支持打开新窗口
        webView.getSettings().setSupportMultipleWindows(true);
        // 将图片调整到适合webview的大小
        webView.getSettings().setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Together with setSupportMultipleWindows this sends window.open calls to onCreateWindow,
        // which shows them in popupWebView.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setNeedInitialFocus(false);
        // Stops the WebView from saving passwords and form data typed into these pages.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setWebViewClient(new DialogWebViewClient());
        webView.setWebChromeClient(new DialogChromeClient());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * The isShowing check means repeated showUrl calls do not show the same dialog again.
     */
    private void showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Deletes the temporary image copies first, then hides the spinner and dismisses the dialog;
     * nulling both fields makes the next showUrl build new ones, while webView keeps its reference
     * until showUrl destroys it.
     */
    private void closeDialog() {
        if (pendingUris != null && !pendingUris.isEmpty()) {
            for (Uri uri : pendingUris) {
                FileSizeUtils.deleteUri(context, uri);
            }
            pendingUris.clear();
        }
        hideLoading();
        if (dialog != null) {
            dialog.dismiss();
        }
        loadingDialog = null;
        dialog = null;
    }

    /**
     * 跳转到新客服页面，还是需要拼接token，clientId ，serverId等角色信息
     */
    private void openHelpPage() {
        // Builds the help-page query from the token, client id and role details; each empty
        // session value falls back to the copy stored under "welvaren_infos", or to "" when
        // nothing is stored.
        WelvarenParameters parameters = new WelvarenParameters();
        parameters.add("access_token", Welvaren.getInstance().getToken());
        parameters.add("client_id", SdkSession.getInstance().getClientId());
        String serverId = SdkSession.getInstance().getThirdPartyToken();
        parameters.add("server_id", TextUtils.isEmpty(serverId) ?
                PrefsReader.getString(context, "welvaren_infos", "welvaren_local_sel_server_id", ""):
                serverId);
        String roleId = SdkSession.getInstance().getRoleId();
        parameters.add("role_id", TextUtils.isEmpty(roleId) ?
                PrefsReader.getString(context, "welvaren_infos", "welvaren_local_role_id", "") : roleId);
        String roleName = SdkSession.getInstance().getServerName();
        parameters.add("role_name", TextUtils.isEmpty(roleName) ?
                PrefsReader.getString(context, "welvaren_infos", "welvaren_local_role_name", "") : roleName);
        parameters.add("os", "2");
        String weburl = WelvarenNetConfig.getInstance().getMobileUrl() + "?ct=help&ac=index";
        // Joined with "&" because the base URL already carries "?ct=help&ac=index".
        String url = weburl + "&" + AppUtil.toQueryString(parameters);
        showUrl(url);
    }

    /**
     * Without a token, the inquiry page is loaded through the login wrapper with the given
     * context; with a token, the help page is built with the stored context instead.
     */
    public void openServicePage(Context context) {
        if (TextUtils.isEmpty(Welvaren.getInstance().getToken())) {
            Log.i("welvarenWebviewDialog", "旧客服页面");
            loadInquiryPage(context);
        } else {
            Log.i("welvarenWebviewDialog", "新客服页面");
            openHelpPage();
        }
    }

    /**
     * Must run before any show method; both the activity field and the context field are taken
     * from it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        context = activity;
    }

    /**
     * Handles navigations in the main page WebView: it hides the spinner when a page starts and
     * catches special URLs.
     */
    private class DialogWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hiding on page start means the spinner covers only the gap between showUrl and the
            // first page load.
            hideLoading();
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        //覆盖webview登陆url跳转
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            SdkLog.logDebug("welvarenWebviewDialog", "WelvarenDialog webview url::" + url);
            // A page asks for the dialog to close by navigating to a URL ending in "winclose".
            if (url.endsWith("winclose")) {
                closeDialog();
                handled = true;

            } else if (url.contains("callback/?error=")) {
                Bundle values = AppUtil.parseUrlParams(url);
                SdkLog.logDebug("welvarenWebviewDialog", "onComplete ,values:" + values.toString());
                String errStr = values.getString("error");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(errStr);
                dialogBuilder.setTitle(LangHelper.getString("dialog_notice_title"));
                dialogBuilder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                dialogBuilder.create().show();
                handled = true;

            } else if (url.startsWith("welvaren://drop_user")) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(LangHelper.getString("dialog_restart_message"));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 退出游戏
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }

                });
                dialogBuilder.create().show();
                handled = true;

            } else if (url.startsWith("welvaren://change_pwd")) {
                Toast.makeText(context, context.getResources().getString(R.string.tv_change_password_successful), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                handled = true;

            } else if (url.contains("/user/login_apple_by_token")) {
                if (url.contains("#error")) {
                    closeDialog();
                    handled = true;
                } else {
                    //截取参数code和id_token
                    Bundle values = AppUtil.parseUrlParams(url);
                    // The state is read and cleared before the comparison, so a second redirect
                    // with the same value fails; an empty or different state closes the dialog
                    // without logging in.
                    String expectedState = iosState;
                    iosState = null;
                    if (TextUtils.isEmpty(expectedState) || !expectedState.equals(values.getString("state"))) {
                        closeDialog();
                        return true;
                    }
                    String id_token = values.getString("id_token");
                    String code = values.getString("code");
                    // The spinner covers the server login; every callback closes the dialog first
                    // and then forwards the result to listener when one is set.
                    showLoading();
                    SdkLog.logInfo("isIosBind:" + iosBind);
                    WelvarenLoginWrapper.iosLogin(id_token, code, iosBind, new WelvarenDialogListener() {

                        @Override
                        public void onComplete(Bundle values) {
                            closeDialog();
                            if (listener != null) {
                                listener.onComplete(values);
                            }
                        }

                        @Override
                        public void onWelvarenException(WelvarenException e) {
                            closeDialog();
                            if (listener != null) {
                                listener.onWelvarenException(e);
                            }
                        }

                        @Override
                        public void onError(DialogError e) {
                            closeDialog();
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }

                        @Override
                        public void onCancel() {
                            closeDialog();
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    });
                    handled = true;
                }

            }
            return handled;
        }
    }

    /**
     * @param isIosBind：是否是帐号绑定
     */
    public void showIosLogin(Context context, boolean isIosBind, WelvarenDialogListener dialogListener) {
        if (context == null) {
            return;
        }
        iosBind = isIosBind;
        listener = dialogListener;
        String clientId = AppUtil.getMetaData(context, "com.welvaren.ios.client.id");
        if (TextUtils.isEmpty(clientId)) {
            ToastUtils.showToast(context, "IOS 登录失败，联系星河团队，配置IOS clientId");
            return;
        }
        SdkLog.logInfo("showIosLoginView isIosBind:" + iosBind);
        // Apple returns the user to this path, and shouldOverrideUrlLoading recognises the
        // redirect by it.
        String redirectUri = WelvarenNetConfig.getInstance().getApiUrl() + "/user/login_apple_by_token";
        WelvarenParameters parameters = new WelvarenParameters();
        parameters.add("client_id", clientId);
        parameters.add("redirect_uri", redirectUri);
        parameters.add("response_type", "code id_token");
        // Fragment mode puts code, id_token and state after "#", which AppUtil.parseUrlParams
        // reads back in shouldOverrideUrlLoading.
        parameters.add("response_mode", "fragment");
        // A new state for each request means a redirect from an earlier request no longer matches.
        iosState = newState();
        parameters.add("state", iosState);
        String requestUrl = "https://appleid.apple.com/auth/authorize?" + AppUtil.toQueryString(parameters);
        SdkLog.logInfo("IOS request Url:" + requestUrl);
        showUrl(requestUrl);
    }

    /**
     * @param url 要加载的地址
     */
    public void showUrl(String url) {
        if (dialog == null) {
            dialog = createDialog();
        }
        // 不记录查询参数，其中可能带有access_token
        int queryStart = url != null ? url.indexOf('?') : -1;
        Log.d("welvarenWebviewDialog", "webView url = " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog();
        }
        WebView lastWebView = webView;
        webView = createWebView(context);
        webView.loadUrl(url);
        dialog.setContentView(webView);
        // The old WebView is destroyed only after the new one has replaced it as content, so the
        // dialog never shows a destroyed view.
        if (lastWebView != null) {
            lastWebView.destroy();
        }
        showDialog();
        showLoading();
    }

    /**
     * Not cancelable, so the back key cannot dismiss it; onPageStarted and closeDialog hide it.
     */
    private ProgressDialog createLoadingDialog() {
        ProgressDialog pd = new ProgressDialog(context);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setMessage(LangHelper.getString("webview_loading"));
        pd.setCancelable(false);
        return pd;
    }

    /**
     * The isShowing checks here and in hideLoading make extra show or hide calls do nothing.
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Handles window events from the page WebView: closing, file inputs, new windows and
     * JavaScript alerts.
     */
    private class DialogChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            SdkLog.logDebug("welvarenWebviewDialog", "onCloseWindow 1");
            webView = null;
            popupWebView = null;
            closeDialog();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            //向外部存储设备申请权限

            WelvarenWebViewDialog.this.filePathCallback = filePathCallback;
            PermissionHelper.requestStorage(activity, new PermissionCallback() {
                @Override
                public String rationale(String[] permissions) {
                    return "";
                }

                @Override
                public void onDenied(String[] permissions) {
                    Log.i("welvarenWebviewDialog", "权限申请失败");
                    ToastUtils.showToast(context, context.getResources().getString(R.string.msg_grant_upload_img_permission));
                    if (WelvarenWebViewDialog.this.filePathCallback != null) {
                        WelvarenWebViewDialog.this.filePathCallback.onReceiveValue(null);
                        WelvarenWebViewDialog.this.filePathCallback = null;
                    }
                }

                @Override
                public void onGranted(String[] permissions) {
                    Log.i("welvarenWebviewDialog", "存储权限申请成功");
                    Intent intentChoose;
                    // Below API 19 any image is requested through GET_CONTENT; later versions pick
                    // from the MediaStore image collection.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        intentChoose = new Intent(Intent.ACTION_GET_CONTENT);
                        intentChoose.setType("image/*");
                    } else {
                        intentChoose = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    // The result comes back through the host activity, which must pass it to
                    // onActivityResult, where 634 is matched.
                    activity.startActivityForResult(intentChoose, 634);
                }
            });
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            popupWebView = new WebView(activity);

            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Loads every link inside the popup itself instead of leaving it to the
                    // system.
                    if (request != null && request.getUrl() != null) {
                        view.loadUrl(request.getUrl().toString());
                    }
                    return true;
                }
            });
            popupWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    if (popupWebView != null) {
                        dialog.setContentView(webView);
                        popupWebView.stopLoading();
                        popupWebView.destroy();
                    }
                    popupWebView = null;
                }
            });
            popupWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Back steps through the popup's history first; when none is left, the main
                    // page is put back and the popup reference dropped.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        Log.i("???", "back2");
                        if (popupWebView != null && popupWebView.canGoBack()) {
                            popupWebView.goBack();
                        } else {
                            if (dialog != null && webView != null) {
                                dialog.setContentView(webView);
                            }
                            popupWebView = null;
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            if (dialog != null) {
                dialog.setContentView(popupWebView);
            }

            // 把新开的窗口交给popupWebView
            if (resultMsg.obj != null) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            boolean handled = false;
            if (message.length() != 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(
                        context);
                b.setTitle(LangHelper.getString("notification"))
                        .setMessage(message);
                b.setPositiveButton(LangHelper.getString("dialog_btn_confirm"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();

                result.cancel();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Request codes other than 634 are ignored; any non-OK result answers the page with null so
     * its file input can be used again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 634) {
            if (resultCode == Activity.RESULT_OK) {
                if (WelvarenWebViewDialog.this.filePathCallback != null) {
                    // Decodes the picked file, compresses it, saves the copy and recycles both
                    // bitmaps once the copy has been saved.
                    Bitmap bitmap = ImageUtils.decodeFile(ImageUtils.getFilePath(activity,
                            data.getData()));
                    Bitmap compressedBitmap = ImageUtils.compressBitmap(bitmap, 2048);
                    Uri imgUri = ImageUtils.saveBitmap(context, compressedBitmap);

                    recycleBitmap(bitmap);
                    recycleBitmap(compressedBitmap);

                    // If saving fails the page gets null instead of an array.
                    if (imgUri == null) {
                        WelvarenWebViewDialog.this.filePathCallback.onReceiveValue(null);
                        WelvarenWebViewDialog.this.filePathCallback = null;
                        return;
                    }
                    // The copy is recorded so that closeDialog deletes it, and the page receives
                    // it as a one-element array.
                    pendingUris.add(imgUri);
                    WelvarenWebViewDialog.this.filePathCallback.onReceiveValue(new Uri[]{imgUri});
                    WelvarenWebViewDialog.this.filePathCallback = null;
                }
            } else {
                if (WelvarenWebViewDialog.this.filePathCallback != null) {
                    WelvarenWebViewDialog.this.filePathCallback.onReceiveValue(null);
                    WelvarenWebViewDialog.this.filePathCallback = null;
                }
            }
        }
    }
}
