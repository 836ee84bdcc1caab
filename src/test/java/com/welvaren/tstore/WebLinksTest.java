/*
 * Checks how the SDK's web page dialogs (event page, cafe page, WebLoginDialog) route the links
 * their pages open. For each dialog, shown() finds the dialog and its WebView. open() then hands a
 * URL straight to that WebView's client, as a tap on a link would. The test checks whether the
 * client took the link and what followed: a closed page, an alert, a listener call or a started
 * activity. Callback links are built on api, the test server's base URL, because the client tells
 * its own callbacks apart by host.
 */
package com.welvaren.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** How the SDK's page dialogs handle the links their pages open. */
@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

    private Activity activity;
    private String api;
    private Dialog page;
    private WebView web;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        // Base URL that every callback link below is built on.
        api = TestSdk.server().getUrl();
    }

    /**
     * Must run after each new dialog, or page and web still point at the previous one.
     */
    private void shown() {
        page = ShadowDialog.getLatestDialog();
        web = TestSdk.find(page.getWindow().getDecorView(), WebView.class, null);
    }

    private boolean open(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the client handled the link itself rather than letting the WebView load it.
        boolean handled = client.shouldOverrideUrlLoading(web, url);
        TestSdk.idleUntil(() -> true);
        return handled;
    }

    private static String alert() {
        // String.valueOf turns the alert's CharSequence message into a String for comparison.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void callbackLinksCloseThePageOrAnswerTheListener() {
        AtomicInteger closed = new AtomicInteger();
        // Counts close callbacks; winclose must close the page and call this exactly once.
        Welvaren.getInstance().setCloseListener(closed::incrementAndGet);
        Welvaren.getInstance().showEventPage(activity);
        shown();
        assertTrue(open(api + "/callback/winclose"));
        assertFalse(page.isShowing());
        assertEquals(1, closed.get());

        // callback/close asks first; cancelling keeps the page
        Welvaren.getInstance().showEventPage(activity);
        shown();
        // close asks before closing; pressing the negative button must leave the page open.
        assertTrue(open(api + "/callback/close"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> !ask.isShowing());
        assertTrue(page.isShowing());

        // a page opened with a listener hands the callback's values to it
        AtomicReference<Bundle> values = new AtomicReference<>();
        // A listener that keeps the Bundle of the last onComplete, so the test can read the
        // callback's values.
        new WebLoginDialog(activity, api + "/passport/pwd", new WelvarenDialogListener() {
            public void onComplete(Bundle v) { values.set(v); }
            public void onWelvarenException(WelvarenException e) { }
            public void onError(DialogError e) { }
            public void onCancel() { }
        }).showTitledDialog("Password");
        shown();
        // only the api's own callback answers, not a foreign page that names it
        String foreign = "https://other.example/page?next=" + api + "/callback/&access_token=abc";
        open(foreign);
        // Neither loading nor finishing the foreign page may reach the listener or close the
        // dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, foreign);
        assertNull(values.get());
        assertTrue(page.isShowing());
        // The real callback's query parameters become Bundle entries, and the dialog closes.
        assertTrue(open(api + "/callback/?access_token=abc&suid=100001"));
        assertEquals("abc", values.get().getString("access_token"));
        assertEquals("100001", values.get().getString("suid"));
        assertFalse(page.isShowing());
    }

    @Test
    public void loadingCancelledByTheUserStillEndsTheTimeout() throws Exception {
        WebLoginDialog login = new WebLoginDialog(activity, api + "/event/news", null);
        login.showTitledDialog("event");
        shown();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starting a page load arms the timeout, and the user cancels while it is still loading.
        client.onPageStarted(web, api + "/event/news", null);
        ShadowDialog.getLatestDialog().cancel();
        client.onPageFinished(web, api + "/event/news");
        Field field = WebLoginDialog.class.getDeclaredField("timeoutTimer");
        field.setAccessible(true);
        // Reads the private timer; renaming the field breaks this lookup.
        Timer timer = (Timer) field.get(login);
        try {
            // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer,
            // so reaching the catch proves the timeout ended; a live timer accepts the task and
            // the AssertionError fails the test.
            timer.schedule(new TimerTask() { public void run() { } }, 0);
            throw new AssertionError("the timeout timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void cafePageGivesTheGameItsLightBack() {
        Welvaren.getInstance().showCafePage(activity, "https://cafe.example/game");
        shown();
        // The cafe page dims the game window to 0.2 alpha, and closing it must bring it back to
        // 1.0.
        assertEquals(0.2f, activity.getWindow().getAttributes().alpha, 0.001f);
        open(api + "/callback/winclose");
        assertFalse(page.isShowing());
        assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0.001f);
    }

    @Test
    public void messageLinksShowTheirNotice() {
        Welvaren.getInstance().showEventPage(activity);
        shown();
        // The error parameter is URL-decoded ("%20" becomes a space) before it is shown.
        assertTrue(open(api + "/callback/?error=Wrong%20password"));
        assertEquals("Wrong password", alert());
        assertTrue(open("welvaren://bind_phone"));
        assertEquals("您已经绑定了手机！", alert());
        assertTrue(open("welvaren://logout"));
        assertEquals("Do you want to log out?", alert());
        assertTrue(open("https://m.example/passport/done?m_type=change_pwd"));
        assertEquals("密码修改成功，需要重新登录才能生效。", alert());
        // None of the message links closes the page.
        assertTrue(page.isShowing());
    }

    @Test
    public void appLinksGoToTheAppOrItsStore() throws Exception {
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        // the event page has no host activity: the link stays in the page
        Welvaren.getInstance().showEventPage(activity);
        shown();
        // Handled, yet nothing starts, because the event page has no host activity.
        assertTrue(open(scan));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the cafe page sends it to the store while the app is missing, then to the app
        Welvaren.getInstance().showCafePage(activity, "https://cafe.example/game");
        shown();
        assertTrue(open(scan));
        // No app resolves the intent, so the link goes to the market page for the intent's
        // package.
        assertEquals("market://details?id=com.example.scanner", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once the parsed intent resolves, the same link starts the app's package instead.
        TestSdk.answer(Intent.parseUri(scan, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(open(scan));
        assertEquals("com.example.scanner", shadowOf(activity).getNextStartedActivity().getPackage());

        String store = "onestore://common/product/0000000001";
        TestSdk.answer(Intent.parseUri(store, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(open(store));
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

        // sms: links become an ACTION_SENDTO with the number under smsto:.
        assertTrue(open("sms:1588"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1588", sms.getDataString());

        assertTrue(open("https://other.example/page"));
        // A plain web link is still reported as handled, but it is loaded in the same WebView.
        assertEquals("https://other.example/page", shadowOf(web).getLastLoadedUrl());
    }
}
