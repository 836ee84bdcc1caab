/*
 * Shows web pages inside Android dialogs for sign-in and related account pages, and also builds a
 * native quit dialog. The three web show methods each create a loading dialog, a Dialog and a
 * WebView through createWebView, then load the url given to the constructor. After that, the
 * WebView's clients drive the flow: WebPageClient turns callback and custom-scheme urls into
 * listener calls, native dialogs, outside intents or a process exit, while WebChromeHandler and a
 * Timer watch for slow loads. The fields dialog, loadingDialog, webView and listener are shared by
 * all these callbacks, and dismissDialogs nulls the first two so that later callbacks skip them.
 * The constructor must run on a thread with a Looper, because its Handler binds to that thread.
 */
package com.welvaren.tstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.kr.login.account.TaskNames;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.Area;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebLoginDialog
{
    private Activity hostActivity;
    /**
     * Used to build every dialog, view and outside intent. showQuitDialog shadows it with the
     * application context.
     */
    private Context context;
    /**
     * Receives the web flow's outcome through onComplete, onCancel, onError or
     * onWelvarenException. The winclose branch nulls it after onCancel, so that branch reports a
     * cancel at most once.
     */
    private WelvarenDialogListener listener;
    /**
     * Loaded by each of showLoginDialog, showTitledDialog and showFullScreenDialog. Later
     * navigations are handled by WebPageClient, not by changing this field.
     */
    private String url;
    /**
     * The dialog that is currently shown. dismissDialogs sets it to null, and the timer task and
     * the close buttons test for null so they do nothing once it has been dismissed.
     */
    private Dialog dialog = null;
    /**
     * Spinner shown while a page loads. onPageStarted shows it and starts the timeout timer only
     * while it is non-null and hidden.
     */
    private ProgressDialog loadingDialog;
    /**
     * Replaced by each web show method. The key listener, the back button and onReceivedError act
     * on the most recent one.
     */
    private WebView webView;
    private Area area;
    /**
     * Set to true by onReceivedError once a load has failed.
     */
    private boolean hasError = false;

    /**
     * Epoch millis of the last onPageStarted. onPageFinished resets it to 0, and the timeout check
     * in onProgressChanged requires a value above 0, so no timeout can fire between loads.
     */
    private long pageStartTime;
    private Handler handler;
    /**
     * 100000 ms is 100 s. onProgressChanged reports a timeout after a load has run longer than
     * this, and the timer in onPageStarted fires at twice this value, 200 s.
     */
    private final long timeoutMillis = 100000;
    /**
     * The message code that the constructor's Handler matches to show the timeout toast.
     */
    private final int timeoutWhat  = 9527;
    /**
     * One-shot timer from onPageStarted. It is cancelled on page finish and on a progress timeout,
     * so its task runs only if neither happens within 200 s.
     */
    private Timer timeoutTimer;
    /**
     * Created by showQuitDialog. Its messages update imageView.
     */
    private ResultHandler resultHandler=null;
    /**
     * Banner image in the quit dialog. showQuitDialog creates it and ResultHandler sets its
     * bitmap.
     */
    private ImageView imageView = null;

    /**
     * Only stores its arguments and creates the Handler; no view is built until a show method is
     * called.
     */
    public WebLoginDialog (Context context, String url, WelvarenDialogListener listener)
    {
        super();
        this.url = url;
        this.listener = listener;
        this.context = context;

        area = SdkLog.getArea();
        // A Handler with no Looper argument binds to the calling thread's looper.
        // onProgressChanged can therefore post the timeout here, and the stopLoading and toast
        // calls run on this thread.
        handler = new Handler()
        {
            @Override
            public void handleMessage (Message msg)
            {
                // Only the timeout message is acted on; any other code is ignored.
                if (msg.what == timeoutWhat)
                {
                    // webView is null until a show method has run.
                    if (null != webView)
                    {
                        webView.stopLoading();
                    }
                    Toast.makeText(
                            context,
                            LangHelper.getString("webview_timeout_try_again"),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Builds one WebView with every setting and client that this class relies on. All three web
     * show methods call it, so a change here affects every page.
     */
    @SuppressLint("NewApi")
	private WebView createWebView(Context context)
    {
        WebView webview = new WebView(context);
        // Reapplies the current language before any LangHelper strings are loaded for this view.
        LangHelper.changeLanguage(LangHelper.getLanguage());

        // Returning false leaves the long press unconsumed, so the WebView's default long-press
        // handling still runs.
        webview.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                return false;
            }
        });
        // If under debug mode, enable chrome remote debugging for webview.
        if (SdkLog.isDebugEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Wide viewport and overview mode fit the page's width to the dialog, and zoom remains
        // available to the user.
        webview.setVerticalScrollBarEnabled(false);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setHorizontalScrollBarEnabled(false);
        // Pages rely on script, and the window.open permission lets a script open windows without
        // a user gesture.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webview.getSettings().setNeedInitialFocus(false);
        // Neither passwords nor form input are kept by the WebView.
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSaveFormData(false);

        // A new WebPageClient per WebView gives each view its own handled flag.
        webview.setWebViewClient(new WebPageClient());
        webview.setDownloadListener(new WebDownloadListener());
        webview.setWebChromeClient(new WebChromeHandler());

        // Fills the parent, which in every show method is the dialog's layout below or under the
        // header.
        webview.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        return webview;
    }

    /**
     * Passes any download to whichever app handles a VIEW intent for its url, instead of
     * downloading inside the WebView.
     */
    private class WebDownloadListener
            implements DownloadListener
    {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength)
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    /**
     * Replaces the page's JavaScript alerts with native dialogs and checks load progress against
     * the timeout.
     */
    private class WebChromeHandler
            extends WebChromeClient
    {
        /**
         * An empty message returns false, so the WebView's own alert handling applies. Otherwise a
         * native notice is shown.
         */
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result)
        {
            boolean handled = false;
            if (message.length() != 0)
            {
                AlertDialog.Builder dialoge = new AlertDialog.Builder(context);
                dialoge
                        .setTitle(LangHelper.getString("notification"))
                        .setMessage(message);

                dialoge
                        .setPositiveButton(
                                LangHelper.getString("dialog_btn_confirm"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                // The JsResult is cancelled right away instead of on the button click, so the page
                // script continues while the native dialog is still open.
                result.cancel();
                handled = true;
            }
            return handled;
        }

        /**
         * Called repeatedly during a load. Each call compares the time elapsed since onPageStarted
         * with timeoutMillis.
         */
        public void onProgressChanged(WebView view, int progress)
        {
            SdkLog.logDebug("ssjjSdkLog", "Progress "+progress);

            SdkLog.logDebug("ssjjSdkLog","Time in onProgressChanged " + Calendar.getInstance().getTimeInMillis());
            SdkLog.logDebug("ssjjSdkLog" ,"Time Difference = " + String.valueOf((Calendar.getInstance().getTimeInMillis() - pageStartTime)));

            // Example: a load started at t=0 and reporting progress 80 at t=101000 ms has run
            // 101000 ms, which is over 100000 ms, so the timeout path runs. A pageStartTime of 0
            // means no load is in progress, and that case is skipped.
            if (((Calendar.getInstance().getTimeInMillis() - pageStartTime) > timeoutMillis) && (pageStartTime > 0))
            {
                SdkLog.logDebug("ssjjSdkLog" ,"onProgressChanged Timeout !");
                // A load that has reached 100 is treated as done, even when it was late.
                if (progress < 100)
                {
                    // Posted to the constructor's Handler rather than handled here, so the
                    // stopLoading and toast calls run on that thread.
                    Message msg = new Message();
                    msg.what = timeoutWhat;
                    handler.sendMessage(msg);
                    // The timer is cancelled only inside this check, so if the loader is hidden
                    // the 200 s timer keeps running.
                    if (loadingDialog != null && loadingDialog.isShowing())
                    {
                        loadingDialog.dismiss();
                        if (timeoutTimer != null)
                        {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes navigations. Callback urls on the API host become listener results, custom-scheme
     * urls become dialogs or intents, and other urls stay in this WebView.
     */
    private class WebPageClient
            extends WebViewClient
    {
        /**
         * Set when shouldOverrideUrlLoading has already delivered a callback result.
         * onPageFinished checks it so that the same result is not delivered a second time. It is
         * never reset, so once it is true onPageFinished no longer handles callbacks for this
         * WebView.
         */
        private boolean handled = false;

        /**
         * Branch order matters, because the first match wins. For example, the general API-prefix
         * branch precedes the /passport/ branch, so every API url gets isHandled false from the
         * first of the two.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean isHandled = false;
            SdkLog.logDebug("ssjjSdkLog", "incomming webview url::" + url);

            // Check if user click the close button on the webview.
            if (url.endsWith("callback/close"))
            {
                // Confirming ends the whole app process. Cancelling only closes this prompt and
                // leaves the page as it is.
                AlertDialog.Builder closebuilder = new AlertDialog.Builder(context);
                closebuilder.setMessage("");
                closebuilder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // killProcess is followed by System.exit(0), in case the process is still
                        // running after the kill.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                closebuilder.setNegativeButton(LangHelper.getString("dialog_btn_cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                closebuilder.create().show();
                isHandled = true;

            }
            else if (url.contains("callback/winclose")) // user close the
            // webview when bind
            // phone.
            {
                // Stores the cancel of the phone binding in shared preferences before the dialogs
                // are closed.
                context.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).edit().putString("bindphonecancel", "1").commit();
                dismissDialogs();
                isHandled = true;

                // A registered close listener takes precedence and is cleared after one call. Only
                // when there is none does the result listener get onCancel.
                if (Welvaren.getInstance().getCloseListener() != null)
                {
                    Welvaren.getInstance().getCloseListener().onCloseWebView();
                    Welvaren.getInstance().setCloseListener(null);
                }
                else if (listener != null)
                {
                    listener.onCancel();
                    listener = null;
                }
            }
            else if (url.contains("callback/?error="))
            {
                // The error text comes from the url's query, and it is only shown to the user. No
                // listener is called and the dialog stays open.
                isHandled = true;

                Bundle values = AppUtil.parseUrlParams(url);
                SdkLog.logDebug("ssjjSdkLog", "onComplete ,values:" + values.toString());

                String error = values.getString("error");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(error);
                builder.setTitle(LangHelper.getString("dialog_notice_title"));
                builder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else if (url.endsWith("welvaren://bind_phone"))
            {

                // Shows a fixed notice and nothing else changes.
                isHandled = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("您已经绑定了手机！");
                builder.setTitle(LangHelper.getString("dialog_notice_title"));
                builder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else if (url.startsWith("welvaren://logout"))
            {
                isHandled = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(LangHelper.getString("dialog_logout_message"));
                builder.setTitle(LangHelper.getString("dialog_notice_title"));
                builder.setPositiveButton(LangHelper.getString("dialog_btn_logout"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Logging out clears the stored login data, sends the user to the home
                        // screen and then ends the process.
                        Welvaren.getInstance().cleanLocalData();
                        dialog.dismiss();
                        dismissDialogs();
                        // FLAG_ACTIVITY_NEW_TASK is set because context need not be an Activity.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                builder.setNegativeButton(LangHelper.getString("dialog_btn_cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
            else if (url.startsWith(WelvarenNetConfig.getInstance().getApiUrl() + "/callback/")
                    && (!url.contains("winclose"))
                    && (!url.contains("error"))
                    && (!url.contains("close")))
            {
                // Dialogs are closed before the result is delivered, so listener code runs with
                // the login dialog already gone.
                dismissDialogs();
                isHandled = true;
                // Records that this callback was delivered here, so onPageFinished skips it.
                handled = true;
                // Reached only for API /callback/ urls whose text contains neither "close" nor
                // "error"; "close" also covers "winclose".
                handleRedirectUrl(view, url);
                // Return true means the host app handle the url totally.
            }
            else if (url.startsWith(WelvarenNetConfig.getInstance().getApiUrl()))
            {
                // Indicates the webview don't override the loading.
                SdkLog.logDebug("ssjjSdkLog", "mWelvaren.getLoginUrl() = " + WelvarenNetConfig.getInstance().getApiUrl());
                // Returning false lets the WebView load API pages itself.
                isHandled = false;
            }
            else if (url.startsWith(WelvarenNetConfig.getInstance().getApiUrl() + "/passport/"))
            {
                SdkLog.logDebug("ssjjSdkLog", "getWebLoginUrl() = " + WelvarenNetConfig.getInstance().getApiUrl() + "/passport/");
                isHandled = false;
            }
            else if (url.startsWith("sms:"))
            {
                // Changes the sms: scheme to smsto: and sends it as ACTION_SENDTO with an empty
                // body extra.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url
                        .replace("sms:", "smsto:")));
                // The body is left empty, so the user writes the message.
                intent.putExtra("sms_body", "");
                context.startActivity(intent);
                isHandled = true;
            }
            else if (url.startsWith("welvaren://drop_user"))
            {
                // The dialog cannot be cancelled, so confirming, which ends the process, is the
                // only way out.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(LangHelper.getString("dialog_restart_message"));
                builder.setCancelable(false);
                builder.setPositiveButton(LangHelper.getString("dialog_btn_confirm"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());

                        System.exit(0);
                    }
                });
                builder.create().show();
                isHandled = true;
            }
            else
            {
                // Every remaining url lands here. A password-change url also falls through to the
                // loadUrl below, so the page keeps loading behind the prompt.
                if(url.contains("m_type=change_pwd"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("密码修改成功，需要重新登录才能生效。");
                    builder.setTitle(LangHelper.getString("dialog_notice_title"));
                    builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clears the stored data and the in-memory token so that the
                            // relaunched app starts logged out.
                            Welvaren.getInstance().cleanLocalData();
                            if (null != Welvaren.getInstance().getAccessToken())
                            {
                                Welvaren.getInstance().getAccessToken().setToken(null);
                            }

                            dialog.dismiss();
                            dismissDialogs();
                            Intent launchIntent = null;
                            try
                            {
                                // Schedules this app's launch intent 1000 ms ahead through
                                // AlarmManager and then kills the process, so the relaunch happens
                                // after this process has ended.
                                launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                PendingIntent restartIntent = PendingIntent.getActivity(context,
                                        0, launchIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 1000, restartIntent);
                                // If any step above throws, the catch still kills the process,
                                // only without a relaunch.
                                android.os.Process.killProcess(android.os.Process.myPid());

                            }
                            catch (Exception e)
                            {
                                // Without a restart the game still quits, as it would after one.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    });
                    builder.create().show();
                }
                else if(url.startsWith("intent://"))
                {
                    try
                    {
                        SdkLog.logDebug("ssjjSdkLog","intent url = "+url);
                        // The parsed intent can only match activities that accept browsable
                        // intents, with no fixed component.
                        Intent intent = parseBrowsableIntent(url);
                        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        SdkLog.logDebug("ssjjSdkLog", "shouldOverrideUrl, resolveInfo = " + resolveInfo.toString());
                        SdkLog.logDebug("ssjjSdkLog", "shouldOverrideUrl, Intent.parseUri(url, 1) = " + Intent.parseUri(url, Intent.URI_INTENT_SCHEME).toString());
                        if(!resolveInfo.isEmpty())
                        {
                            // If hostActivity is null nothing is launched, and control falls
                            // through to view.loadUrl below.
                            if ((0 != resolveInfo.size()) && (null != hostActivity))
                            {
                                hostActivity.startActivity(intent);
                                return true;
                            }
                        }
                        else
                        {
                            if (null != hostActivity)
                            {
                                SdkLog.logDebug("ssjjSdkLog",
                                        "shouldOverrideUrl, (null == resolveInfo)");
                                hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="+intent.getPackage())));
                                return true;
                            }
                        }
                    }
                    catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                    }

                }
                else if(url.contains("welvaren://google_login_by_native"))
                {
                    // Closes this dialog and hands control to the native sign-in chain with the
                    // same listener.
                    SdkLog.logDebug("ssjjSdkLog", "just before google login");
                    dismissDialogs();
                    // A chain, so that the sign-in result reaches the task through onActivityResult.
                    WelvarenLoginWrapper.loginTaskChainRun(context instanceof Activity ? (Activity) context : hostActivity,
                            listener, TaskNames.gpAccountLoginTask());
                    // Returns early, so the WebView does not load this url.
                    return true;
                }
                else if(url.contains("tstore://tstoreclient/invoke") || url.contains("intent://")
                        || url.contains("onestore://"))
                {
                    return handleIntentUrl(view, url);
                }
                // Any url not yet handled is loaded into this WebView and reported as handled, so
                // it never leaves the dialog.
                if (isHandled == false)
                {
                    // Do open other url in webview.
                    SdkLog.logDebug("ssjjSdkLog", "shouldOverrideUrl, url = " + url);
                    view.loadUrl(url);
                    isHandled = true;
                }
            }

            // true means this method has dealt with the url; false lets the WebView load it
            // normally.
            return isHandled;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        /**
         * Ends the load timing, and it is the second place where a callback result can be
         * delivered.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            SdkLog.logDebug("ssjjSdkLog", "test here onPageFinished URL: " + url);

            super.onPageFinished(view, url);
            // Resetting to 0 stops onProgressChanged from reporting a timeout until the next
            // onPageStarted.
            pageStartTime = 0;

            // The loader may already be hidden or null after dismissDialogs, so it is checked
            // first.
            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }
            // Stops the 200 s timer so that its task cannot report a timeout for a page that has
            // loaded.
            if (timeoutTimer != null)
            {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }

            // A callback url that was not handled while loading carries the login result.
            if (url.startsWith(WelvarenNetConfig.getInstance().getApiUrl() + "/callback/")
                    && !url.contains("winclose")
                    && !handled && !url.contains("error"))
            {
                // Delivers the result before the dialogs are closed, in the reverse of the order
                // used in shouldOverrideUrlLoading.
                handleRedirectUrl(view, url);
                // Dismiss the login dialog after login is finished
                // successfully.
                dismissDialogs();
            }
        }

        /**
         * Starts timing each load. The loader and the timer start only when a hidden loader
         * exists.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            SdkLog.logDebug("ssjjSdkLog", " test here onPageStarted:" + url);

            super.onPageStarted(view, url, favicon);

            // The start time that onProgressChanged measures elapsed time against.
            pageStartTime = Calendar.getInstance().getTimeInMillis();
            SdkLog.logDebug("ssjjSdkLog","Time in onPageStarted " + pageStartTime);

            if (loadingDialog != null && !loadingDialog.isShowing())
            {
                loadingDialog.show();
                // A new Timer is created for each load that shows the loader, and it fires once
                // after timeoutMillis*2 = 200000 ms.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        // A dialog that dismissDialogs has already nulled means the flow ended, so
                        // the timer does nothing.
                        if (dialog != null)
                        {
                            // Timer tasks run on a thread without a Looper. prepare gives this
                            // thread one so that the listener and the dismiss calls can run on it.
                            Looper.prepare();
                            if (listener != null)
                            {
                                // The timeout reaches the listener as a DialogError with code 411
                                // and the localized timeout text.
                                listener.onError(new DialogError(
                                        LangHelper.getString("webview_network_timeout"), 411, ""));
                            }
                            // Nulls dialog and loadingDialog, so later callbacks treat this flow
                            // as finished.
                            dismissDialogs();
                            // loop() runs on this timer thread until that thread's looper is quit.
                            Looper.loop();
                        }
                    }
                }, timeoutMillis*2);
            }
        }

        /**
         * Replaces the failed page with an inline message and tells the listener about the
         * failure.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The localized failure text is wrapped in a minimal UTF-8 page with no margins.
            String errorHtml = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>" +
                    "<style>html,body,a,img{margin:0;padding:0}</style><body>" +
                    LangHelper.getString("webview_fail_to_load") + "</body></html>";
            SdkLog.logInfo("onReceivedError : " + errorCode
                    + ",description:" + description);
            // Acts on the webView field, which is the most recently created view, not on the view
            // argument.
            webView.loadDataWithBaseURL("about:blank", errorHtml, "text/html", "utf-8", null);
            // Drops the back history, so the back key stops going back to earlier pages.
            webView.clearHistory();
            // The listener receives the WebView's description, errorCode and failingUrl unchanged.
            if (null != listener)
            {
                listener.onError(new DialogError(description, errorCode, failingUrl));
            }
            hasError = true;
        }

        /**
         * Certificate errors show a toast, and the load is then abandoned.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            SdkLog.logDebug("ssjjSdkLog", LangHelper.getString("webview_certificate_error"));
            Toast.makeText(context, LangHelper.getString("webview_certificate_error"),
                    Toast.LENGTH_LONG).show();
            // cancel stops the request instead of continuing with it.
            handler.cancel();
        }
    }

    /**
     * Launches a custom-scheme url in an app that can handle it. When no app matches, it loads the
     * url's browser_fallback_url extra instead.
     */
    private boolean handleIntentUrl(WebView view, String url)
    {
        try
        {
            // Uses the WebView's own context for the package lookup and the launch.
            Context mContext = view.getContext();
            Intent tstoreIntent = parseBrowsableIntent(url);
            if (tstoreIntent != null)
            {
                // Stops the WebView's current load first, so the custom-scheme url does not stay
                // loading in the dialog.
                view.stopLoading();

                PackageManager packageManager = mContext.getPackageManager();
                // MATCH_DEFAULT_ONLY counts only activities that accept the default category.
                // resolveActivity returns null when none matches.
                ResolveInfo info = packageManager.resolveActivity(tstoreIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info != null)
                {
                    mContext.startActivity(tstoreIntent);
                }
                else
                {
                    // The fallback comes from an extra in the parsed intent. If that extra is
                    // missing, null is passed to loadUrl.
                    String fallbackUrl = tstoreIntent.getStringExtra("browser_fallback_url");
                    view.loadUrl(fallbackUrl);
                }
                // Once parsing succeeds the result is true whichever way it went. Only a
                // URISyntaxException returns false, and the WebView then loads the url itself.
                return true;
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns an intent-scheme url into an Intent that a web page may launch. It throws
     * URISyntaxException for malformed input, and both callers catch it.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException
    {
        // URI_INTENT_SCHEME reads the intent: form, so action, package and extras can come from
        // the url.
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        // BROWSABLE limits matching to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component stops the page from naming one exact activity.
        intent.setComponent(null);
        // The selector can name a second intent to match. It is cleared where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            intent.setSelector(null);
        }
        // Removes any read or write URI permission grants that the url may have requested.
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return intent;
    }

    /**
     * Requires a non-null dialog. The host window's alpha is set back to 1 before the dismiss, and
     * the dismiss listener sets it again.
     */
    private void restoreWindowAlpha(Activity activity){
        Window window=activity.getWindow();
        WindowManager.LayoutParams windowParams=window.getAttributes();
        // 1.0f undoes the 0.2f dim that showLoginDialog applies.
        windowParams.alpha=1.0f;
        window.setAttributes(windowParams);
        dialog.dismiss();
    }

    /**
     * Maps a callback url's query to one listener call: success, cancel or exception.
     */
    private void handleRedirectUrl(WebView view, String url)
    {
        SdkLog.logDebug("ssjjSdkLog","handleRedirectUrlffffff:"+url);

        // Every query parameter ends up in this Bundle. On success the listener receives all of
        // them.
        Bundle values = AppUtil.parseUrlParams(url);
        SdkLog.logDebug("ssjjSdkLog", "onComplete ,values:" + values.toString());

        String error = values.getString("error");
        String error_code = values.getString("error_code");
        SdkLog.logDebug("ssjjSdkLog", "onComplete ,error:" + error
                + " error_code:" + error_code);

        // Success needs both error and error_code to be absent. Example: a callback url with only
        // code=abc in its query calls onComplete with a Bundle holding code.
        if (error == null && error_code == null)
        {
            if (listener != null)
            {
                listener.onComplete(values);
            }
        }
        else if ("access_denied".equals(error))
        {
            // If the user press cancel.
            if (listener != null)
            {
                listener.onCancel();
            }

        }
        else
        {
            // Falls back to "1000" when only error is present. A non-numeric error_code makes
            // parseInt below throw NumberFormatException.
            if (error_code == null)
            {
                error_code = "1000";
            }

            if (listener != null)
            {
                // Nothing is thrown here; the exception object is handed to the listener.
                listener.onWelvarenException(new WelvarenException(error, Integer
                        .parseInt(error_code)));
            }
        }
    }

    /**
     * Safe to call repeatedly. After the first call both fields are null and later calls skip the
     * dismiss.
     */
    protected void dismissDialogs()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }

        // Nulling these fields is what stops the timer task and onPageStarted from using dialogs
        // that have already been closed.
        loadingDialog = null;
        dialog = null;
    }

    /**
     * Shows the login page in a centred dialog at 4/5 of the screen over the dimmed host activity,
     * with a header that has a close button.
     */
    public void showLoginDialog (final Activity activity)
    {
        // Only this method sets hostActivity, so intent launches that need it work only in this
        // flow.
        hostActivity = activity;
        loadingDialog = new ProgressDialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage(LangHelper.getString("webview_loading"));
        // Back cancels the loader only, so the page goes on loading behind it.
        loadingDialog.setCancelable(true);
        dialog = new Dialog(context);
        // However the dialog closes, the host window is restored to full opacity and any close
        // listener is called once and cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                WindowManager.LayoutParams hostParams = activity.getWindow().getAttributes();
                hostParams.alpha = 1.0f;
                activity.getWindow().setAttributes(hostParams);
                // The close listener is cleared after one call, so the winclose branch, which also
                // calls it, cannot call it twice for the same close.
                if (Welvaren.getInstance().getCloseListener() != null)
                {
                    Welvaren.getInstance().getCloseListener().onCloseWebView();
                    Welvaren.getInstance().setCloseListener(null);
                }
            }
        });
        Window mywindow = activity.getWindow();

        WindowManager.LayoutParams lp = mywindow.getAttributes();
        // Dims the host activity to 20 % opacity while the dialog is open.
        lp.alpha = 0.2f;
        mywindow.setAttributes(lp);

        // requestWindowFeature is called before setContentView, which the platform requires.
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getContext().setTheme(1);
        WindowManager.LayoutParams wl = window.getAttributes();

        // Example: a 1920×1080 display gives a 1536×864 dialog.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth()*4/5;
        int height = activity.getWindowManager().getDefaultDisplay().getHeight()*4/5;

        wl.width = width;
        wl.height = height;
        // Asks for landscape orientation while this window is shown.
        wl.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        wl.gravity = Gravity.CENTER;
        wl.horizontalMargin = 0;
        wl.verticalMargin = 0;
        wl.horizontalWeight = 1;
        wl.verticalWeight = 1;
        window.setAttributes(wl);

        // Loading starts before the layout is attached, so the first callbacks can arrive while
        // the dialog is still being built.
        webView = createWebView(context);
        webView.loadUrl(url);

        // Back first goes back through the page history. Only on the first page does it close the
        // dialog and restore the host's opacity.
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(android.view.View view, int keyCode, KeyEvent event)
            {
                boolean isHandled = false;
                if (android.view.KeyEvent.KEYCODE_BACK == keyCode)
                {
                    if (webView.canGoBack())
                    {
                        webView.goBack();
                    }else{
                        restoreWindowAlpha(activity);
                    }

                    // Reported as handled in both cases, so the dialog's own back handling never
                    // runs.
                    isHandled = true;
                }

                return isHandled;
            }
        });

        WindowManager windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        int closebuttonwhight = display.getHeight()/9;
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        // Header bar with the title centred and the close button at the top right.
        RelativeLayout mRoot = new RelativeLayout(context);
        mRoot.setBackgroundColor(Color.parseColor("#1EC800"));
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView mTitleView = new TextView(context);
        mTitleView.setText(LangHelper.getString("cafe"));
        mTitleView.setTextSize(20);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextColor(Color.WHITE);
        ImageButton closeButton = new ImageButton(context);
        // The close button is 30 dp square, converted to pixels.
        RelativeLayout.LayoutParams closePram = new RelativeLayout.LayoutParams(ScreenMetrics.dpToPx(30.0F), ScreenMetrics.dpToPx(30.0F));
        Drawable close= AppUtil.loadDrawable(context,"facebook_close.png");
        closeButton.setBackgroundDrawable(close);
        closePram.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closePram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButton.setLayoutParams(closePram);
        // Closes through restoreWindowAlpha, so no callback result is sent to the listener.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog != null)
                {
                    restoreWindowAlpha(activity);
                }

            }

        });
        mRoot.addView(closeButton);
        mRoot.addView(mTitleView, titleParam);
        // Header first, then the WebView, stacked vertically.
        linearlayout.addView(mRoot);
        linearlayout.addView(webView);

        // Shown only after content, size and flags are all set.
        dialog.setContentView(linearlayout);
        dialog.show();
    }

    /**
     * Builds a native quit prompt with a banner image, a hint and two buttons, and reports the
     * choice through the callback.
     */
    public void showQuitDialog(Activity activity ,final Welvaren.IQuitGameCallback callback)
    {
        // Store launches go through the activity rather than the application context.
        final Activity mainActivity = activity;
        // Inside this method context means the application context, which shadows the field.
        final Context context = activity.getApplicationContext();

        // This dialog replaces the dialog field, so the close and dismiss paths elsewhere act on
        // it too.
        dialog = new Dialog(activity);

        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the root's own image and alpha show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getContext().setTheme(1);

        // A fixed 360×280 dp size, converted to pixels on this device.
        int width = AppUtil.dpToPx(context, 360);
        int height = AppUtil.dpToPx(context, 280);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = width;
        wl.height = height;
        wl.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        wl.gravity = Gravity.CENTER;
        wl.horizontalMargin = 0;
        wl.verticalMargin = 0;
        wl.horizontalWeight = 1;
        wl.verticalWeight = 1;
        window.setAttributes(wl);

        // A new ResultHandler is bound to this thread's looper and updates imageView when it gets
        // a message.
        resultHandler = new ResultHandler();

        imageView = new ImageView(context);
        // The ids 1000–1003 let the RelativeLayout rules below position views against each other.
        // The image, 1000, anchors the text and both buttons.
        imageView.setId(1000);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable icon = AppUtil.loadDrawable(context,"4399.jpg");
        imageView.setBackgroundDrawable(icon);
        // Tapping the banner opens a store page that depends on the pay type. Any other pay type
        // does nothing.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Welvaren.payType.TYPE_PAY_GOOGLE == Welvaren.getPayType())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
                    mainActivity.startActivity(intent);
                }
                else if (Welvaren.payType.TYPE_PAY_TSTORE == Welvaren.getPayType())
                {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.onestore.co.kr/mobilepoc/search/integrateSearch.omp?integrateQuery=example")));
                }

            }
        });

        // Button, text and gap sizes are dp converted to pixels, so they scale with density.
        int buttonWidth = AppUtil.dpToPx(context, 140);
        int buttonHeight = AppUtil.dpToPx(context, 50);
        // 6 dp converted to pixels is passed to setTextSize, which reads it as sp.
        int fontSize = AppUtil.dpToPx(context, 6);
        int heightGap = AppUtil.dpToPx(context, 40);

        Button quitButton = new Button(context);
        quitButton.setId(1001);
        quitButton.setText(LangHelper.getString("exit_btn_exit"));
        Drawable quitBtn = AppUtil.loadDrawable(context, "quit.png");
        quitButton.setBackgroundDrawable(quitBtn);
        quitButton.setTextSize(fontSize);
        quitButton.setTextColor(Color.BLACK);
        // Quit only calls onQuit while the dialog is showing. It does not dismiss the dialog, so
        // ending the game is up to the callback.
        quitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog != null && dialog.isShowing())
                {
                    callback.onQuit();
                }

            }
        });

        Button goonPlayBtn = new Button(context);
        goonPlayBtn.setId(1002);
        goonPlayBtn.setText(LangHelper.getString("exit_btn_back"));
        Drawable continueBtn = AppUtil.loadDrawable(context,"more_game.png");
        goonPlayBtn.setBackgroundDrawable(continueBtn);
        goonPlayBtn.setTextSize(fontSize);
        goonPlayBtn.setTextColor(Color.BLACK);
        // Continue closes the dialog before calling onResume.
        goonPlayBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                    callback.onResume();
                }
            }
        });

        // Hint text centred under the image at the image's 320 dp width.
        TextView mContent = new TextView(context);
        String text = LangHelper.getString("exit_text_hint");
        mContent.setText(text);
        mContent.setTextSize(fontSize);
        mContent.setId(1003);
        mContent.setGravity(Gravity.CENTER);

        RelativeLayout root = new RelativeLayout(context);
        Drawable bgDrawable=AppUtil.loadDrawable(context,"bg.png");
        root.setBackgroundDrawable(bgDrawable);
        // 0.8 alpha on the root fades the background and all child views together.
        root.setAlpha(0.8f);

        // The image is 320×150 dp, centred horizontally, 20 dp from the top.
        RelativeLayout.LayoutParams imgLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imgLayoutParam.setMargins(0,AppUtil.dpToPx(context, 20),0,0);
        imgLayoutParam.width = AppUtil.dpToPx(context, 320);
        imgLayoutParam.height = AppUtil.dpToPx(context, 150);

        // The text sits 10 dp below the image.
        RelativeLayout.LayoutParams contentLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL,1000);
        contentLayoutParam.addRule(RelativeLayout.BELOW,1000);
        contentLayoutParam.topMargin = AppUtil.dpToPx(context, 10);
        contentLayoutParam.width = AppUtil.dpToPx(context, 320);

        // The continue button sits below the image, aligned to its left edge.
        RelativeLayout.LayoutParams continueParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        continueParam.addRule(RelativeLayout.BELOW,1000);
        continueParam.addRule(RelativeLayout.ALIGN_LEFT,1000);
        continueParam.topMargin = heightGap;
        continueParam.height = buttonHeight;
        continueParam.width = buttonWidth;

        // The quit button sits below the image, aligned to its right edge, so the two buttons
        // share one row.
        RelativeLayout.LayoutParams quitParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        quitParam.addRule(RelativeLayout.BELOW,1000);
        quitParam.addRule(RelativeLayout.ALIGN_RIGHT,1000);
        quitParam.height = buttonHeight;
        quitParam.width = buttonWidth;
        quitParam.topMargin = heightGap;;

        // Views are added after all their params exist, so the rules refer to ids that are already
        // set.
        root.addView(imageView,imgLayoutParam);
        root.addView(mContent,contentLayoutParam);
        root.addView(quitButton,quitParam);
        root.addView(goonPlayBtn,continueParam);

        // Shows the dialog once its layout is complete.
        dialog.setContentView(root);
        dialog.show();
    }



    /**
     * Shows the web page in a full screen dialog with a title bar and close and back buttons.
     *
     * @param title
     */
    public void showTitledDialog(String title)
    {
        // Same loader and dialog setup as showLoginDialog, but the host window is not dimmed,
        // hostActivity is not set and there is no key listener.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage(LangHelper.getString("webview_loading"));
        loadingDialog.setCancelable(true);
        dialog = new Dialog(context);
        // Closing only notifies and clears the close listener; no host window state needs
        // restoring.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                if (Welvaren.getInstance().getCloseListener() != null)
                {
                    Welvaren.getInstance().getCloseListener().onCloseWebView();
                    Welvaren.getInstance().setCloseListener(null);
                }
            }
        });
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getContext().setTheme(1);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Fills the screen rather than the 4/5 used by the login dialog.
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.FILL_PARENT;
        wl.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        wl.gravity = Gravity.CENTER;
        wl.horizontalMargin = 0;
        wl.verticalMargin = 0;
        wl.horizontalWeight = 1;
        wl.verticalWeight = 1;
        window.setAttributes(wl);

        // Uses the url from the constructor. The title only changes the header.
        webView = createWebView(context);
        webView.loadUrl(url);        

        WindowManager windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        // Back and close buttons are squares one ninth of the display height. For example, 1080 px
        // gives 120 px buttons.
        int closebuttonwhight = display.getHeight()/9;
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        // A FrameLayout header places the close, back and title views by gravity alone.
        FrameLayout mRoot = new FrameLayout(context);
        mRoot.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParam.gravity = Gravity.CENTER;
        // Close sits at the top right and back at the top left, each closebuttonwhight square.
        FrameLayout.LayoutParams closeParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.RIGHT | Gravity.TOP);
        FrameLayout.LayoutParams backParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.LEFT | Gravity.TOP);
        closeParam.height = closebuttonwhight;
        closeParam.width = closebuttonwhight;
        backParam.height = closebuttonwhight;
        backParam.width = closebuttonwhight;

        Button closeButton = new Button(context);
        Drawable close= AppUtil.loadDrawable(context,"close_btn.png");
        closeButton.setBackgroundDrawable(close);
        closeButton.setLayoutParams(closeParam);
        // Dismiss runs the onDismiss listener above, but sends no result to the listener.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }
         });

        Button backButton = new Button(context);
        Drawable backgroundDrawable=AppUtil.loadDrawable(context,"prev_btn.png");
        backButton.setBackgroundDrawable(backgroundDrawable);
        backButton.setLayoutParams(backParam);
        // goBack does nothing when there is no history.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.goBack();
            }
        });

        TextView mTitleView = new TextView(context);
        mTitleView.setText(title);
        mTitleView.setTextSize(20);
        mTitleView.setTextColor(Color.parseColor("#662204"));
        mRoot.addView(closeButton, closeParam);
        mRoot.addView(backButton, backParam);
        mRoot.addView(mTitleView,titleParam);
        // The title "event" is hidden, and only the two buttons remain in the header.
        if(title.equals("event"))
        {
            mTitleView.setVisibility(View.GONE);
        }
        // Header above the WebView, in a vertical layout.
        linearlayout.addView(mRoot);
        linearlayout.addView(webView);

        dialog.setContentView(linearlayout);
        dialog.show();
    }

    /**
     * Full-screen page with no header, and only a close button floating over the WebView.
     */
    public void showFullScreenDialog()
    {
        loadingDialog = new ProgressDialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage(LangHelper.getString("webview_loading"));
        // Unlike the other two web dialogs, this loader cannot be cancelled with back.
        loadingDialog.setCancelable(false);
        dialog = new Dialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                if (Welvaren.getInstance().getCloseListener() != null)
                {
                    Welvaren.getInstance().getCloseListener().onCloseWebView();
                    Welvaren.getInstance().setCloseListener(null);
                }
            }
        });
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getContext().setTheme(1);
        WindowManager.LayoutParams wl = window.getAttributes();
        // No screenOrientation is set here, so the current orientation is kept.
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.FILL_PARENT;
        wl.gravity = Gravity.CENTER;
        wl.horizontalMargin = 0;
        wl.verticalMargin = 0;
        wl.horizontalWeight = 1;
        wl.verticalWeight = 1;
        window.setAttributes(wl);

        webView = createWebView(context);
        webView.loadUrl(url);

        // A FrameLayout lets the close button overlay the page instead of taking space from it.
        FrameLayout frameLayout = new FrameLayout(context);

        FrameLayout.LayoutParams webViewLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The close button is anchored to the bottom right.
        FrameLayout.LayoutParams closeLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM | Gravity.RIGHT);
        Button closeButton = new Button(context);
        closeButton.setText(LangHelper.getString("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // The WebView goes in first, so the button added after it draws on top.
        frameLayout.addView(webView,webViewLayoutParam);
        frameLayout.addView(closeButton,closeLayoutParam);

        dialog.setContentView(frameLayout);
        dialog.show();
    }

    /**
     * Applies messages posted to it to the quit dialog's imageView.
     */
    private class ResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only code 200 is acted on; every other code is logged.
            switch (msg.what)
            {
                case 200:
                    // msg.obj must be a Bitmap or null, since the cast throws ClassCastException
                    // for anything else.
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                    break;
                // Unknown codes are only logged, and the view stays unchanged.
                default:
                    SdkLog.logDebug("ssjjSdkLog","Unknown result...");
                    break;
                }
            }
    }
}
