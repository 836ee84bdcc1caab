package com.welvaren.kr.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.wrapper.GooglePlayWrapper;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.DialogError;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the login tests share: a fresh game start, the screens' views, Google's answer and a listener that records. */
public final class LoginKit {

    private LoginKit() {
    }

    /** A game start: the login dialog of an earlier test dropped, Welvaren initialised with Google pay. */
    public static Activity start() {
        WelvarenDialogManager.getInstance().clearReferences();
        Activity activity = TestSdk.activity();
        // granted at install, as the manifest asks
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        GooglePlayWrapper.getInstance().gpLogout(activity);
        return activity;
    }

    /** The view with this id in the dialog showing it that was shown last. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (v != null) return (T) v;
        }
        throw new AssertionError("no view " + id + " shown");
    }

    public static boolean shows(int id) {
        try {
            return view(id) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    public static void click(int id) {
        view(id).performClick();
        TestSdk.idleUntil(() -> true);
    }

    /** The page of the showing dialog shown last that holds one. */
    public static WebView webView() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            WebView page = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView()) : null;
            if (page != null) return page;
        }
        throw new AssertionError("no web page shown");
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView page = find(((ViewGroup) v).getChildAt(i));
            if (page != null) return page;
        }
        return null;
    }

    public static String pageUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The page navigates to url; answers whether the dialog took the navigation over. */
    public static boolean navigate(String url) {
        WebView page = webView();
        boolean taken = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        TestSdk.idleUntil(() -> true);
        return taken;
    }

    /** The page closes itself. */
    public static void closePage() {
        navigate(TestSdk.server().getUrl() + "/callback/winclose");
    }

    /** After a test: a page left open would keep the next test's page from showing. */
    public static void closeAnyPage() {
        try {
            closePage();
        } catch (AssertionError none) {
            // nothing open
        }
    }

    /** Logs in with an own (bound) account through the SDK's API, as the form does. */
    public static Bundle loginAsUser() {
        Recorder r = new Recorder();
        WelvarenLoginWrapper.ssjjLogin("player", "secret1", r);
        assertTrue(r.await(), r.await().startsWith("complete:user"));
        return r.values;
    }

    /** The Google sign-in the SDK started; answers it as the game relays results, with an account when email is given. */
    public static int answerGoogle(Activity activity, String email) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no sign-in started", started);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        Intent data = new Intent();
        if (email != null) {
            data.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-" + email).putExtra(GoogleSignIn.EXTRA_EMAIL, email);
        }
        Welvaren.getInstance().onActivityResult(started.requestCode, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return started.requestCode;
    }

    /** Records every answer as "complete:username", "cancel", "error:message" or "exception:message". */
    public static final class Recorder implements WelvarenDialogListener {
        public final List<String> answers = new ArrayList<>();
        public Bundle values;

        @Override
        public void onComplete(Bundle values) {
            this.values = values;
            answers.add("complete:" + values.getString("username"));
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }

        @Override
        public void onError(DialogError e) {
            answers.add("error:" + e.getMessage());
        }

        @Override
        public void onWelvarenException(WelvarenException e) {
            answers.add("exception:" + e.getMessage());
        }

        public String await() {
            TestSdk.idleUntil(() -> !answers.isEmpty());
            return answers.get(answers.size() - 1);
        }
    }
}
