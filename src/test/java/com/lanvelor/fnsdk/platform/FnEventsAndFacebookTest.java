/*
 * Drives the adapter and its special adapter as a host game would. It checks that log calls and
 * log apis reach the AppsFlyer, Facebook and Firebase event lists, that rewarded-video and
 * translate apis answer, and that the Facebook like and share dialog follows the server's stored
 * status. setUp waits for init success, binds the special adapter to the adapter, and empties the
 * three static event lists. invoke sends an api with key/value params and records each answer as
 * "code:msg", keeping only the last answer's data. af, fb and names read back what the libraries
 * recorded.
 */
package com.lanvelor.fnsdk.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FnEventsAndFacebookTest {

    /**
     * Answers accumulate over a whole test, while answerData is overwritten by each callback.
     */
    private final List<String> answers = new ArrayList<>();
    private SsjjFNParams answerData;
    private Activity activity;
    private FNAdapterKorea adapter;
    private FNSpecialAdapterKorea special;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
        TestSdk.pointAtServer(activity);
        TestSdk.newAdProcess();
        adapter = new FNAdapterKorea();
        // The flag is a one-element array so that the anonymous listener can set it and the
        // idleUntil lambda can read it, since captured locals must be effectively final.
        final boolean[] started = {false};
        adapter.init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                started[0] = true;
            }

            @Override
            public void onFailed(String msg) {
            }
        });
        TestSdk.idleUntil(() -> started[0]);
        special = new FNSpecialAdapterKorea();
        special.init(activity, adapter);
        // The event lists are static and are cleared only after init, so neither events from init
        // nor events from earlier tests get counted.
        AppsFlyerLib.TRACKED_EVENTS.clear();
        AppEventsLogger.LOGGED_EVENTS.clear();
        FirebaseAnalytics.LOGGED_EVENTS.clear();
    }

    /** The host calls an api with key/value params; the answers go into the list as "code:msg". */
    private void invoke(String api, String... keyValues) {
        SsjjFNParams params = new SsjjFNParams();
        // Arguments are read in pairs, for example ("a","1","b","2") gives a=1 and b=2; an odd
        // count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        // One invoke may answer more than once, so every answer is appended rather than replacing
        // the previous one.
        special.invoke(activity, api, params, (code, msg, data) -> {
            answers.add(code + ":" + msg);
            answerData = data;
        });
    }

    private static Object af(String event, String key) {
        for (Map.Entry<String, Map<String, Object>> e : AppsFlyerLib.TRACKED_EVENTS) {
            if (e.getKey().equals(event)) return e.getValue().get(key);
        }
        // A missing event returns "no <event>" instead of null, so a failed assertion shows which
        // event never arrived.
        return "no " + event;
    }

    private static Bundle fb(String event) {
        for (Map.Entry<String, Bundle> e : AppEventsLogger.LOGGED_EVENTS) {
            if (e.getKey().equals(event)) return e.getValue();
        }
        // A missing event gives an empty Bundle, so getString yields null and the assertion fails
        // on the value instead of throwing.
        return new Bundle();
    }

    /** The adapter's log calls and log apis, through Welvaren's event calls. */
    @Test
    public void adapterLogCallsAndLogApisReachAppsFlyerFacebookAndFirebase() {
        adapter.logCreateRole("r1", "Hero", "s1", "Server One");
        adapter.logRoleLevel("10", "s1");
        adapter.logEnterGame("r1", "Hero", "10", "s1", "Server One");
        invoke("hw_api_logRoleLoginLog", "hw_param_log_roleId", "r1", "hw_param_log_roleName", "Hero");
        invoke("hw_api_loginServerLog", "hw_param_log_serverId", "s1");
        invoke("hw_api_logPaySuccess", "hw_param_log_money", "4.99", "hw_param_order_id", "o1");
        invoke("hw_api_eventFirebaseLog", "hw_param_firebase_eventName", "first_pay", "hw_param_log_money", "4.99",
                "hw_param_log_orderId", "o1");
        invoke("hw_api_eventLog", "hw_param_log_eventName", "all_event");
        invoke("hw_api_eventAFLog", "hw_param_AF_eventName", "af_event");
        invoke("hw_api_eventFBLog", "hw_param_FB_eventName", "fb_event");
        invoke("hw_api_logFinishGuide", "hw_param_logFinishGuide_contentId", "guide1");

        // AppsFlyer gets 8 events: the pay, Firebase-only and FB-only apis add nothing here. Level
        // "10" becomes "achieve_level10".
        assertEquals(asList("Create role", "achieve_level10", "Enter game", "Login role", "Server", "all_event",
                "af_event", "Finish guide"), names(AppsFlyerLib.TRACKED_EVENTS));
        // Facebook gets 9 events: the purchase appears as fb_mobile_purchase and the finished
        // guide as fb_mobile_tutorial_completion, while af_event and first_pay are absent.
        assertEquals(asList("Create role", "achieve_level10", "Enter game", "Login role", "Server",
                "fb_mobile_purchase", "all_event", "fb_event", "fb_mobile_tutorial_completion"),
                names(AppEventsLogger.LOGGED_EVENTS));
        // Firebase names lose their spaces ("Create role" becomes "CreateRole", "all_event"
        // becomes "allevent"), and only Firebase receives first_pay.
        assertEquals(asList("CreateRole", "achieve_level10", "EnterGame", "LoginRole", "Server", "Purchase",
                "first_pay", "allevent", "FinishGuide"), names(FirebaseAnalytics.LOGGED_EVENTS));
        // the values arrive in their places
        assertEquals("Hero", af("Create role", "af_create_role_name"));
        assertEquals("r1", af("Login role", "af_role_id"));
        assertEquals("Hero", af("Login role", "af_role_name"));
        // The key is spelled "af_select_sever_id", so the assertion has to use that exact
        // spelling.
        assertEquals("s1", af("Server", "af_select_sever_id"));
        assertEquals("guide1", af("Finish guide", "af_tutorial_content"));
        assertEquals("4.99", fb(AppEventsLogger.PURCHASE_EVENT).getString(AppEventsLogger.PARAM_AMOUNT));
        assertEquals("o1", fb(AppEventsLogger.PURCHASE_EVENT).getString("fb_order_id"));
        // No currency was passed with the purchase, yet the Facebook purchase event carries KRW.
        assertEquals("KRW", fb(AppEventsLogger.PURCHASE_EVENT).getString(AppEventsLogger.PARAM_CURRENCY));
    }

    @Test
    public void rewardedVideoAndTranslateApisAnswerTheHost() {
        // once the ad plug-in has loaded the server's placements
        TestSdk.idleUntil(() -> {
            answers.clear();
            invoke("kr_api_isRewardedVideoAvailable");
            return answers.equals(asList("0:"));
        });
        // The ad-record requests are counted before the show, so the wait further down can look
        // for exactly two new ones.
        final int ads = TestSdk.server().requests("/ads.php").size();
        invoke("kr_api_showRewardedVideo", "kr_param_video_placementId", "reward_1");
        // The first "0:" is left over from the availability poll; the show itself answers once,
        // with code 0.
        assertEquals(asList("0:", "0:"), answers);
        assertEquals("video_network", answerData.get("kr_param_video_placementName"));
        // The answer carries the server's placement id and name, not the "reward_1" the host asked
        // for.
        assertEquals("rewarded_video_1", answerData.get("kr_param_video_placementId"));
        // its show and close records go out 5 s later: wait, so that they come before the next test's
        TestSdk.idleUntil(() -> TestSdk.server().requests("/ads.php").size() >= ads + 2);

        invoke("hw_api_translateContent", "hw_param_translate_content", "안녕하세요");
        TestSdk.idleUntil(() -> answers.size() == 3);
        // The translate answer is third; it must have code 1 and a message made of a bracketed
        // prefix followed by the original text.
        assertTrue(answers.get(2), answers.get(2).matches("1:\\[.+\\] 안녕하세요"));
    }

    /** The like and share dialog the api shows, on the given tab. */
    private Dialog dialog(String roleId, int tab) {
        // The previous dialog is kept so that the wait looks for a new, showing dialog by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        invoke("kr_api_facebookApiInvites", "kr_param_fb_roleId", roleId, "kr_param_fb_serverId", "s1");
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabHost) dialog.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        return dialog;
    }

    /** Robolectric's TabHost shadows fake the tabs; these let Android's TabHost build the dialog. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void facebookLikeAndShareDialogFollowsTheServersStatus() {
        StandInServer server = TestSdk.server();
        // These static config values give the page id opened by like and the link shared by share.
        FNConfigKorea.fb_invite_pageId = "1234567";
        FNConfigKorea.fb_invite_likeLink = "https://game.example/";
        // A role unique to this run means the server holds no stored status for it, so share
        // starts enabled.
        String role = "fbrole" + System.nanoTime();

        // like: the page opens in the Facebook app
        Dialog like = dialog(role, 0);
        // The latest status request must carry this role, which shows the dialog asked about this
        // player.
        assertEquals(role, server.requests("/api/getFbStatus").get(server.requests("/api/getFbStatus").size() - 1).params.get("role_id"));
        ((ViewGroup) like.findViewById(7000)).getChildAt(0).performClick();
        assertEquals("fb://page/1234567", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(like.isShowing());

        // share: once a day, reported to the server
        Button share = dialog(role, 1).findViewById(9001);
        assertTrue(share.isEnabled());
        final int updates = server.requests("/api/updateFbStatus").size();
        share.performClick();
        // Share starts the share screen for a result, with the configured like link as its content
        // URL.
        Intent shareScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://game.example/", shareScreen.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        // The result is fed back through the adapter, and the main looper is idled so that
        // callbacks posted to it run before the check.
        adapter.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the dialog answered nothing, so the share outcome is the first answer: code 5
        // with a message starting "link_".
        assertTrue(answers.toString(), answers.get(0).startsWith("5:link_"));
        TestSdk.idleUntil(() -> server.requests("/api/updateFbStatus").size() > updates);
        // Indexing at the old count picks the first update sent after the share.
        StandInServer.Request update = server.requests("/api/updateFbStatus").get(updates);
        assertEquals(role, update.params.get("role_id"));
        assertEquals("true", update.params.get("fb_shared"));

        // Reopening the dialog re-reads the status, which now records fb_shared, so the share
        // button comes back disabled.
        assertFalse(dialog(role, 1).findViewById(9001).isEnabled());
    }

    /** Event names, in order. */
    static List<String> names(List<? extends Map.Entry<String, ?>> events) {
        // Copies the keys while holding the list's own monitor, so writers that lock the same list
        // can't change it mid-iteration.
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (Map.Entry<String, ?> e : events) names.add(e.getKey());
        }
        return names;
    }
}
