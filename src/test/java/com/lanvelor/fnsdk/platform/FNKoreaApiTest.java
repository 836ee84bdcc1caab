/*
 * Tests FNAdapterKorea and FNSpecialAdapterKorea as the FN host drives them: exit dialog and exit,
 * the store review guide for each pay type, language switching, the support lists, the debug panel
 * from showBBS, the special APIs that open pages, and the life-cycle relays. setUp makes a new
 * Activity and points the SDK at the test server. start sets FNConfigKorea.payType, builds and
 * inits the adapter, waits for init to succeed, and only then inits the special adapter with it,
 * an order every test keeps. invoke turns key/value pairs into SsjjFNParams, calls the special
 * adapter and returns its answer as "code:msg:data". tearDown puts back the static FNConfigKorea
 * fields that the tests change.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.welvaren.kr.login.core.ui.view.WebViewActivity;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.wrapper.FacebookWrapper;
import com.welvaren.testing.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The Korea adapter's exit, special APIs, debug panel and life-cycle relays, driven as the FN host does. */
@RunWith(RobolectricTestRunner.class)
public class FNKoreaApiTest {

    private Activity activity;
    private FNAdapterKorea adapter;
    private FNSpecialAdapterKorea special;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TestSdk.pointAtServer(activity);
    }

    @After
    public void tearDown() {
        // "google" is the pay type every test starts with unless it sets another.
        FNConfigKorea.payType = "google";
        FNConfigKorea.appPageOfOneStore = "";
        FNConfigKorea.cafeForumUrl = "";
        FNConfigKorea.gameStrategyUrl = "";
    }

    /** The host's start: the adapter, its init, then the special adapter. */
    private void start(String payType) throws Exception {
        FNConfigKorea.payType = payType;
        // Made by reflection through the declared no-argument constructor rather than with new.
        adapter = FNAdapterKorea.class.getDeclaredConstructor().newInstance();
        AtomicBoolean ready = new AtomicBoolean();
        adapter.init(activity, new SsjjFNInitListener() {
            public void onSucceed() { ready.set(true); }
            // A failed init leaves ready false, so the wait below never ends on a failure.
            public void onFailed(String msg) { }
        });
        TestSdk.idleUntil(ready::get);
        special = new FNSpecialAdapterKorea();
        // The special adapter is given the adapter only after the adapter's init has answered.
        special.init(activity, adapter);
    }

    private String invoke(String api, String... keyValues) {
        SsjjFNParams params = new SsjjFNParams();
        // Arguments are read in pairs; for example, ("kr_param_language", "2") puts
        // kr_param_language=2. An odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        AtomicReference<String> answer = new AtomicReference<>();
        // The callback's three parts are joined with ":", so a success with empty data reads
        // "1:success:{}".
        special.invoke(activity, api, params, (code, msg, data) -> answer.set(code + ":" + msg + ":" + data));
        // The always-true condition ends the wait at its first check; answer is null if the API
        // has not called back by then.
        TestSdk.idleUntil(() -> true);
        return answer.get();
    }

    @Test
    public void exitDialogThenExit() throws Exception {
        start("google");
        assertTrue(adapter.isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog));
        List<String> calls = new ArrayList<>();
        SsjjFNExitDialogListener listener = new SsjjFNExitDialogListener() {
            public void onExit() { calls.add("exit"); }
            public void onCancel() { calls.add("cancel"); }
        };
        adapter.showPlatformExitDialog(listener);
        // The first dialog is left with the negative button, which gives "cancel"; the second is
        // left with the positive button, which gives "exit", so the order is pinned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> calls.size() == 1);
        adapter.showPlatformExitDialog(listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.idleUntil(() -> calls.size() == 2);
        assertEquals(Arrays.asList("cancel", "exit"), calls);

        SsjjKrUser.uid = "100001";
        // exit runs its callback before returning, because it is checked with no wait, and it
        // leaves SsjjKrUser.uid as "".
        adapter.exit(() -> calls.add("completed"));
        assertEquals("completed", calls.get(2));
        assertEquals("", SsjjKrUser.uid);
    }

    @Test
    public void storeGuideAnswersSuccessWithThePageOfThePayType() throws Exception {
        start("google");
        // With the "google" pay type, the guide opens a page on the play.google.com host and
        // answers success with empty data.
        assertEquals("1:success:{}", invoke("hw_api_storePraiseGuide"));
        assertEquals("play.google.com", shadowOf(activity).getNextStartedActivity().getData().getHost());

        FNConfigKorea.appPageOfOneStore = "https://onesto.re/0000000001";
        // With "oneStore", the configured page is opened exactly as given.
        start("oneStore");
        assertEquals("1:success:{}", invoke("hw_api_storePraiseGuide"));
        assertEquals("https://onesto.re/0000000001", shadowOf(activity).getNextStartedActivity().getDataString());

        FNConfigKorea.appPageOfOneStore = "";
        start("oneStore");
        // With no oneStore page configured, the answer has code 0 and no activity is started.
        assertTrue(invoke("hw_api_storePraiseGuide").startsWith("0:"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void languageSwitchesAndTheStringsFollow() throws Exception {
        start("google");
        invoke("kr_api_changeLanguage", "kr_param_language", "2");
        // getLanguage answers code 0, an empty message and the language as data; with "2" the exit
        // button string is the Korean one, and with "1" it is "Quit".
        assertEquals("0::{kr_param_language=2}", invoke("kr_api_getLanguage"));
        assertEquals("종료", LangHelper.getString("exit_btn_exit"));

        invoke("kr_api_changeLanguage", "kr_param_language", "1");
        assertEquals("0::{kr_param_language=1}", invoke("kr_api_getLanguage"));
        assertEquals("Quit", LangHelper.getString("exit_btn_exit"));
    }

    @Test
    public void adaptersTellWhatTheySupport() throws Exception {
        start("google");
        assertTrue(special.isSurportApi("kr_api_showEventPage"));
        assertTrue(special.isSurportApi("hw_api_storePraiseGuide"));
        // dispatched by invoke but not listed
        assertFalse(special.isSurportApi("kr_api_changeLanguage"));
        assertFalse(special.isSurportApi("kr_api_unknown"));

        assertTrue(adapter.isSurportFunc(SsjjFNTag.FUNC_switchUser));
        assertFalse(adapter.isSurportFunc("logout"));
        // The adapter's own invoke accepts onRequestPermissionsResult but returns false for a
        // special API name, which goes only through FNSpecialAdapterKorea.
        assertTrue(adapter.invoke(activity, "onRequestPermissionsResult", new SsjjFNParams(), null));
        assertFalse(adapter.invoke(activity, "kr_api_showEventPage", new SsjjFNParams(), null));
    }

    @Test
    public void showBbsListsTheSpecialApisAndShowsTheAnswerOfOne() throws Exception {
        start("google");
        // After English is set, the getLanguage answer below shows kr_param_language=1.
        LangHelper.changeLanguage(LangHelper.LANGUAGE_ENGLISH);
        adapter.showBBS(activity);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof FNTestDialog);
        assertTrue(panel.isShowing());
        // Buttons are found by their exact label text, so these strings must match the panel's
        // labels as written.
        assertNotNull(TestSdk.find(panel.getWindow().getDecorView(), Button.class, "打开活动公告"));

        TestSdk.find(panel.getWindow().getDecorView(), Button.class, "获取语言接口").performClick();
        // The panel writes each answer as "api: code=…, msg=…, params=…" into a TextView, and the
        // wait ends once that exact line exists.
        TestSdk.idleUntil(() -> TestSdk.find(panel.getWindow().getDecorView(), TextView.class,
                "kr_api_getLanguage: code=0, msg=, params={kr_param_language=1}") != null);
    }

    @Test
    public void specialApisOpenTheSdksPages() throws Exception {
        start("google");
        // The SDK's own pages are built on the server's base URL, so the event page must start
        // with it followed by "/event/news?".
        String api = TestSdk.server().getUrl();
        invoke("kr_api_showEventPage");
        assertTrue(pageUrl().startsWith(api + "/event/news?"));

        FNConfigKorea.cafeForumUrl = "https://cafe.example/game";
        invoke("kr_api_cafe_showCafePage");
        // The cafe page loads the configured URL unchanged.
        assertEquals("https://cafe.example/game", pageUrl());

        // The full banner shows only when the server reports news, and its dialog appears later,
        // so the wait compares against the dialog that was latest before the call; news is
        // switched back off afterwards.
        TestSdk.server().setNewsShown(true);
        Dialog before = ShadowDialog.getLatestDialog();
        invoke("kr_api_showActivityFullBanner");
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(pageUrl().startsWith(api + "/event/full_banner?"));
        TestSdk.server().setNewsShown(false);

        invoke("kr_api_showGameStrategy");
        // With no strategy URL nothing is started; once one is set, the page opens as
        // WebViewActivity rather than as a dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        FNConfigKorea.gameStrategyUrl = "https://guide.example/strategy";
        invoke("kr_api_showGameStrategy");
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String pageUrl() {
        // Reads the URL last loaded by the WebView inside the latest dialog.
        Dialog page = ShadowDialog.getLatestDialog();
        return shadowOf(TestSdk.find(page.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
    }

    @Test
    public void lifeCycleRelaysReachTheSdk() throws Exception {
        start("google");
        adapter.onStart();
        adapter.onResume();
        int paused = AppEventsLogger.DEACTIVATIONS.get();
        adapter.onPause();
        // Each onPause adds exactly one to AppEventsLogger.DEACTIVATIONS.
        assertEquals(paused + 1, AppEventsLogger.DEACTIVATIONS.get());

        // a share result reaches the SDK through the adapter's onActivityResult
        AtomicReference<String> shared = new AtomicReference<>();
        FacebookWrapper.FBShareInfo info = new FacebookWrapper.FBShareInfo();
        info.gameLink = "https://game.example/";
        Welvaren.getInstance().facebookSharing(activity, info, new FacebookWrapper.IFacebookSharingListener() {
            public void onFailure(FacebookException e) { shared.set("failure"); }
            public void onSuccess(String id) { shared.set("success"); }
            public void onCancel() { shared.set("cancel"); }
        });
        // The share starts a screen for a result; feeding its result back with
        // ShareDialog.REQUEST_CODE through the adapter's onActivityResult must reach the share
        // listener as success.
        assertEquals(ShareDialog.ACTION_SHARE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        adapter.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertEquals("success", shared.get());

        adapter.onDestroy();
    }
}
