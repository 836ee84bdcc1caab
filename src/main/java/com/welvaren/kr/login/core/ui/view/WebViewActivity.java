/*
 * Shows a web page inside its own activity. The static start call stores the URL in a shared
 * static field and launches the activity. onCreate then builds a loading dialog and a configured
 * WebView sized to 80% of the screen, and loads that URL. Page navigation, the close-scheme link,
 * pop-up windows and JavaScript alerts pass through the WebClient and ChromeClient inner classes,
 * which either swap a second WebView in as the content or tear everything down through
 * closeWebView. start must run before onCreate, because the URL reaches the activity only through
 * the static field and not through the Intent.
 */
package com.welvaren.kr.login.core.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvaren.open.LangHelper;
import com.welvaren.tstore.SdkLog;
import com.welvaren.util.StringUtils;

public class WebViewActivity extends Activity {
    private Activity activity;
    private WebView webView;
    private ProgressDialog loadingDialog;
    private WebView popupWebView;
    /**
     * Static, so it is shared by every instance of this activity and overwritten by each start
     * call; onCreate loads nothing when it is blank.
     */
    private static String preUrl;

    /**
     * Builds the main WebView with JavaScript, DOM storage and multi-window support, attaches the
     * two inner clients, and sizes it to 80% of the display in each direction.
     */
    private WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        // Reapplies the language that LangHelper reports as current, so the localized strings used
        // later by the dialogs follow it.
        LangHelper.changeLanguage(LangHelper.getLanguage());

        // Remote debugging is turned on only when SDK debug logging is enabled and the device runs
        // API 19 or later, the level where setWebContentsDebuggingEnabled first exists.
        if (SdkLog.isDebugEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 设置 WebView 可以被调试
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setJavaScriptEnabled(true); // 支持 JavaScript
        webView.getSettings().setDomStorageEnabled(true); // 支持 DOM 存储
        // With multiple windows supported, window.open and target links go to
        // ChromeClient.onCreateWindow instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        // 禁用滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 设置网页自适应
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 设置 WebView 是否支持文件访问
        webView.getSettings().setAllowFileAccess(true);
        // Lets script call window.open without a user gesture, which also ends in onCreateWindow.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // 禁用获取焦点
        webView.getSettings().setNeedInitialFocus(false);
        // 禁止保存密码
        webView.getSettings().setSavePassword(false);
        // 禁止保存表单数据
        webView.getSettings().setSaveFormData(false);

        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());

        // 获取WindowManager实例
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Size in pixels of the default display; for example, 1080x1920 gives layout params of
        // 864x1536, because the int cast drops the fraction.
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // 创建LayoutParams，并设置宽度和高度
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (size.x * 0.8), // 宽度为屏幕宽度的 80%
                (int) (size.y * 0.8)  // 高度为屏幕高度的 80%
        );
        webView.setLayoutParams(params);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only back key-down is consumed: it steps back in history if possible and closes
                // the activity otherwise; every other key returns false so the WebView handles it.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView != null && webView.canGoBack()){
                            webView.goBack();
                        } else {
                            closeWebView();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        return webView;
    }

    /**
     * The show and hide guards make repeated calls harmless and do nothing before the dialog
     * exists.
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Ignores a null activity or a blank URL. preUrl is set before startActivity so that the new
     * activity's onCreate reads the new value.
     */
    public static void start(Activity activity, String url) {
        if (activity == null || StringUtils.isBlank(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        preUrl = url;
        activity.startActivity(intent);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Uses the activity field, so it can only run after onCreate has assigned it. Because the
     * dialog is cancelable, back or an outside tap dismisses it.
     */
    private ProgressDialog createLoadingDialog() {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        // 去掉标题
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(LangHelper.getString("webview_loading"));
        progressDialog.setCancelable(true);
        return progressDialog;
    }
    private class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading dialog is hidden as soon as any page starts, so it only covers the gap
            // between onCreate and the first page start.
            hideLoading();
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SdkLog.logInfoWithTag("SsjjWebActviity", " webview url::" + url);
            if (url.startsWith("welvaren://close")){
                closeWebView();
                return true;
            }
            return false;
        }
    }


    /**
     * Clears form data and history first, while webView is still set; otherwise clearWebViewData
     * would find null and do nothing. It then stops and destroys both views and nulls them, so the
     * key listeners and pop-up callbacks see null, and finally finishes the activity.
     */
    private void closeWebView(){
        clearWebViewData();
        if (webView != null){
            webView.stopLoading();
            webView.clearView();
            webView.destroy();
            webView = null;
        }
        if (popupWebView != null){
            popupWebView.stopLoading();
            popupWebView.clearView();
            popupWebView.destroy();
            popupWebView = null;
        }
        finish();
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A window.close() from the main page closes the whole activity.
            super.onCloseWindow(window);
            // 关闭窗口时的逻辑
            closeWebView();
        }

        // 处理新窗口创建的逻辑
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // 创建一个新的 WebView 用于加载新窗口的内容
            SdkLog.logInfoWithTag("SsjjWebActviity", "window create!!:" + isDialog + ",:" + isUserGesture);
            // The pop-up gets only JavaScript enabled, not the other settings of the main view,
            // and it is built on the activity context.
            popupWebView = new WebView(WebViewActivity.this.activity);
            // 设置新窗口的 WebViewClient 和 WebChromeClient
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.setWebViewClient(new WebViewClient() {
                // 处理新窗口加载的链接
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every link inside the pop-up is loaded in the pop-up itself rather than
                    // handed to the system.
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            popupWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    SdkLog.logInfo("create Web Window close");
                    // On the pop-up's own window.close(), the main WebView becomes the content
                    // view again and the pop-up is stopped, destroyed and dropped.
                    if (popupWebView != null) {
                        WebViewActivity.this.activity.setContentView(webView);
                        popupWebView.stopLoading();
                        popupWebView.destroy();
                    }
                    popupWebView = null;
                }
            });

            // 设置监听器
            popupWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isHandled = false;
                    // Back inside the pop-up steps through its history first. Once that is
                    // exhausted, it shows the main WebView again but keeps the pop-up referenced
                    // in popupWebView.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (popupWebView != null && popupWebView.canGoBack()) {
                            popupWebView.goBack();
                        } else if (webView != null) {
                            WebViewActivity.this.activity.setContentView(webView);
                        }
                        isHandled = true;
                    }
                    return isHandled;
                }
            });

            // The pop-up replaces the main view as content while the main WebView stays alive
            // underneath.
            WebViewActivity.this.activity.setContentView(popupWebView);

            // 将新窗口的 WebView 放入 resultMsg 中
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // A non-empty message is shown in a native dialog with a localized title and button.
            // result.cancel() is called at once, so the page's alert() returns without waiting for
            // the user. An empty message returns false and leaves the alert to the WebView's
            // default handling.
            boolean isAlert = false;
            if (message.length() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this.activity);
                builder.setTitle(LangHelper.getString("notification")).setMessage(message);

                builder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
                result.cancel();
                isAlert = true;
            }
            return isAlert;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before createLoadingDialog, which builds the dialog on this field.
        activity = this;
        // 创建加载对话框
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog();
        }

        // 显示加载对话框
        showLoading();

        // The main view is created before the URL is loaded; the listener set here takes over
        // back-key handling with the same behaviour.
        webView = createWebView(this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView != null && webView.canGoBack()){
                            webView.goBack();
                        } else {
                            closeWebView();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // 获取WindowManager实例
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // 创建LayoutParams，并设置宽度和高度
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (size.x * 0.8), // 宽度为屏幕宽度的 80%
                (int) (size.y * 0.8)  // 高度为屏幕高度的 80%
        );
        // Centers the 80% sized view. If preUrl is blank, the view stays empty and the loading
        // dialog stays up until the user cancels it, since only a page start hides it.
        params.gravity = Gravity.CENTER;
        setContentView(webView, params);

        if (!StringUtils.isBlank(preUrl)){
            webView.loadUrl(preUrl);
        }


    }

    /**
     * Called from closeWebView before the view is destroyed; it does nothing once webView is null.
     */
    private void clearWebViewData() {
        if (webView != null){
            webView.clearFormData();
            webView.clearHistory();
        }
    }
}
