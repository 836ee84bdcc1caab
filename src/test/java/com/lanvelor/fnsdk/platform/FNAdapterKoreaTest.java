/*
 * Drives FNAdapterKorea the way the FN host does, under Robolectric, against the server from
 * TestSdk.server(). It checks five things: init writes device ids into FNLog2Manager's extra data;
 * a first login goes through the terms and guest path; a saved autoStr logs in again without a
 * screen; an unknown autoStr is cleared and the login choice shown; and a login error and the
 * game's log calls reach the host and the data-log server. Every test first calls start(), which
 * makes a new Activity, points the SDK at the server, waits for init and attaches the one Users
 * listener. loginAsGuest and logged then idle the main looper until the answer they wait for has
 * arrived. The state that ties the steps together is the server's request log, SdkSession's saved
 * token and the fields of Users.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.welvaren.data.KrDataCenter;
import com.welvaren.kr.login.LoginKit;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.open.Welvaren;
import com.welvaren.open.wrapper.GooglePlayWrapper;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The FN host's jobs through FNAdapterKorea: init, guest login and auto-login, and the game's logs. */
@RunWith(RobolectricTestRunner.class)
public class FNAdapterKoreaTest {

    /**
     * Tests take request counts before an action and compare them after, or read only the last
     * entry, so requests logged earlier don't affect the checks.
     */
    private final StandInServer server = TestSdk.server();
    /**
     * Replaced by each start call; loginAsGuest and the tests always use the Activity of the
     * latest start.
     */
    private Activity activity;
    /**
     * One listener for the whole test instance, attached at every start, so answers from a second
     * adapter land in the same fields.
     */
    private final Users users = new Users();

    @Test
    public void initAnswersSucceedAndHandsTheDeviceIdsToTheHost() {
        // The four keys are blanked first, so the assertions below pass only if init writes them,
        // not because of values left over from before.
        for (String key : new String[] {"did", "rawlog2", "rawlog3", "sdkver"}) {
            FNLog2Manager.getInstance().putExtData(key, "");
        }
        // start() returns "onSucceed" or "onFailed " plus the message, depending on which init
        // callback fired.
        assertEquals("onSucceed", start());

        assertEquals(KrDataCenter.getInstance().getDid(), FNLog2Manager.getInstance().getExtData("did"));
        assertEquals(Welvaren.getInstance().getGaid(), FNLog2Manager.getInstance().getExtData("rawlog2"));
        // Only checked for being filled in; its value is not pinned.
        assertFalse(FNLog2Manager.getInstance().getExtData("rawlog3").isEmpty());
        assertEquals("3.5.9.5", FNLog2Manager.getInstance().getExtData("sdkver"));
    }

    @Test
    public void firstLoginAgreesToTheTermsAndPlaysAsGuest() throws Exception {
        FNAdapterKorea adapter = new FNAdapterKorea();
        start(adapter);
        // Counted before the login, so the later check proves exactly one new guest request.
        int guestLogins = server.requests("/user/direct_login").size();

        SsjjFNUser user = loginAsGuest(adapter);

        assertEquals(guestLogins + 1, server.requests("/user/direct_login").size());
        assertTrue(user.name, user.name.startsWith("guest"));
        JSONObject ext = new JSONObject(user.ext);
        assertEquals(user.uid, ext.getString("suid"));
        // The access token in the user's ext JSON is checked only for length, 32 characters.
        assertEquals(32, ext.getString("access_token").length());
        // The adapter also keeps the uid in the static SsjjKrUser.uid, and it must match the uid
        // handed to the host.
        assertEquals(user.uid, SsjjKrUser.uid);
    }

    @Test
    public void nextStartLogsInWithTheSavedAutoStrWithoutAScreen() throws Exception {
        FNAdapterKorea first = new FNAdapterKorea();
        start(first);
        SsjjFNUser guest = loginAsGuest(first);
        // The token saved by the guest login is the autoStr the next start is expected to send.
        String autoStr = SdkSession.getInstance().getLocalSavedToken();
        first.exit(null);

        // the next start: a new Activity and adapter, the same saved data
        FNAdapterKorea next = new FNAdapterKorea();
        start(next);
        // Index of the first dialog of the second start; only dialogs from here on are checked at
        // the end.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Cleared so that the wait below ends on the new login's answer, not on the guest answer
        // from the first adapter.
        users.user.set(null);
        next.login(activity);
        TestSdk.idleUntil(() -> users.user.get() != null);

        List<StandInServer.Request> autoLogins = server.requests("/user/auto_login");
        // The latest auto_login request must be a GET that carries the saved autoStr as a
        // parameter.
        assertEquals("GET", autoLogins.get(autoLogins.size() - 1).method);
        assertEquals(autoStr, autoLogins.get(autoLogins.size() - 1).params.get("autoStr"));
        SsjjFNUser again = users.user.get();
        assertEquals(guest.uid, again.uid);
        String token = new JSONObject(again.ext).getString("access_token");
        assertEquals(32, token.length());
        // Same uid but a new token, so the auto-login issued a fresh session rather than reusing
        // the guest one.
        assertNotEquals(new JSONObject(guest.ext).getString("access_token"), token);
        // the reply's new autoStr is kept for the start after
        assertNotEquals(autoStr, SdkSession.getInstance().getLocalSavedToken());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // None of the dialogs shown during the second start has the terms confirm or Google login
        // button, which shows that no login screen appeared.
        for (Dialog d : shown.subList(dialogs, shown.size())) {
            assertNull(d.findViewById(R.id.bt_confirm));
            assertNull(d.findViewById(R.id.bt_google_login));
        }
    }

    @Test
    public void unknownAutoStrCleansTheSavedLoginAndShowsTheLoginChoice() {
        FNAdapterKorea adapter = new FNAdapterKorea();
        start(adapter);
        // A 32-character value that no earlier login saved.
        String expired = "0123456789abcdef0123456789abcdef";
        SdkSession.getInstance().setLocalSavedToken(expired);

        adapter.login(activity);
        // The wait ends only when the latest dialog carries the Google login button, that is, when
        // the login choice is on screen.
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bt_google_login) != null);

        List<StandInServer.Request> autoLogins = server.requests("/user/auto_login");
        assertEquals(expired, autoLogins.get(autoLogins.size() - 1).params.get("autoStr"));
        // The rejected autoStr is replaced by "" in the session.
        assertEquals("", SdkSession.getInstance().getLocalSavedToken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The host gets no answer at all, neither success nor failure, cancel, switch or logout,
        // while the choice is showing.
        assertNull(users.user.get());
        assertTrue(users.others.isEmpty());
    }

    @Test
    public void loginDialogErrorReachesTheHostAsAFailure() {
        FNAdapterKorea adapter = new FNAdapterKorea();
        start(adapter);
        // The server's rand status is "2" only for this login; the finally block puts back "0"
        // even when a wait inside fails.
        server.setRandStatus("2");
        try {
            LoginKit.loginAsUser();
            // played on an earlier day: the auto-login shows the bind prompt
            activity.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE).edit().putInt("loginTimes", 1).commit();
            // Binding with this account is meant to fail on the server, which produces the error
            // under test.
            server.banGoogleAccount("banned-fn@example.com");
            adapter.login(activity);
            TestSdk.idleUntil(() -> LoginKit.shows(R.id.bt_google_bind));
            LoginKit.click(R.id.bt_google_bind);
            // The first Google answer carries no account; the second carries the banned one.
            LoginKit.answerGoogle(activity, null);
            LoginKit.answerGoogle(activity, "banned-fn@example.com");
            // The wait ends on any non-success answer, and the checks below then pin it to a
            // failure.
            TestSdk.idleUntil(() -> !users.others.isEmpty());
        } finally {
            server.setRandStatus("0");
        }
        // Users.onLoginFailed adds "failed " in front, so the SDK's own message starts with "login
        // error".
        assertTrue(users.others.toString(), users.others.get(0).startsWith("failed login error"));
        assertNull(users.user.get());
    }

    @Test
    public void gameLogsReachTheDataLogServerWithTheAdaptersValues() throws Exception {
        FNAdapterKorea adapter = new FNAdapterKorea();
        start(adapter);
        SsjjFNUser user = loginAsGuest(adapter);

        // The calls are made in game order, and all use the serverId "s-log", which lets logged()
        // pick these records out of the server's log.
        adapter.logLoginFinish(user.uid);
        adapter.logSelectServer("1", "Hero", "s-log");
        adapter.logCreateRole("role-7", "Hero", "s-log", "Log server");
        adapter.logEnterGame("role-7", "Hero", "1", "s-log", "Log server");
        adapter.logRoleLevel("2", "s-log");

        JSONObject created = logged("/user_create_role.php", "s-log");
        assertEquals(user.uid, created.getString("uid"));
        assertEquals(user.name, created.getString("username"));
        assertEquals("Hero", created.getString("roleName"));
        assertEquals("role-7", created.getString("role_id"));
        JSONObject level = logged("/role_level.php", "s-log");
        assertEquals("2", level.getString("roleLevel"));
        assertEquals("Hero", level.getString("roleName"));
        assertEquals(user.name, level.getString("username"));
        assertEquals(user.uid, level.getString("uid"));
        // The host's log manager records events as "method(args)" strings, compared below as exact
        // text.
        List<String> hostLog = SsjjFNLogManager.getInstance().getEvents();
        assertTrue(hostLog.contains("logLoginFinish(" + user.uid + ")"));
        // The game passed ("1", "Hero", "s-log"), but the host sees the logged-in uid inserted as
        // the second argument by the adapter.
        assertTrue(hostLog.contains("logSelectServer(1, " + user.uid + ", Hero, s-log)"));
    }

    /** A game start: a new Activity, serverUrl set, the adapter initialised; answers the init callback. */
    private String start(FNAdapterKorea adapter) {
        // Runs before the new Activity is made, so each start begins with the dialog manager's
        // references cleared.
        WelvarenDialogManager.getInstance().clearReferences();
        activity = TestSdk.activity();
        TestSdk.pointAtServer(activity);
        // Stays null until either callback fires; the wait below ends on whichever comes first.
        final AtomicReference<String> answer = new AtomicReference<>();
        adapter.init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                answer.set("onSucceed");
            }

            @Override
            public void onFailed(String msg) {
                answer.set("onFailed " + msg);
            }
        });
        TestSdk.idleUntil(() -> answer.get() != null);
        // forget a Google account an earlier test signed in
        GooglePlayWrapper.getInstance().gpLogout(activity);
        // Every start attaches the same Users, so a test that starts two adapters reads both
        // adapters' answers from one place.
        adapter.setUserListener(users);
        return answer.get();
    }

    private String start() {
        return start(new FNAdapterKorea());
    }

    /** First run: the terms are agreed, Google sign-in is declined where offered, the guest warning confirmed. */
    private SsjjFNUser loginAsGuest(FNAdapterKorea adapter) {
        adapter.login(activity);
        // The first dialog of a first run is taken to be the terms dialog, and its confirm button
        // agrees to them.
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        ShadowActivity screen = shadowOf(activity);
        // On each pass, a sign-in screen started for a result is answered RESULT_CANCELED through
        // the adapter, which declines Google. The wait ends once an alert dialog (the guest
        // warning) is showing, whether or not sign-in was offered.
        TestSdk.idleUntil(() -> {
            ShadowActivity.IntentForResult signIn = screen.getNextStartedActivityForResult();
            if (signIn != null) {
                adapter.onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
            }
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            return warning != null && warning.isShowing();
        });
        // The positive button confirms the guest warning, after which the adapter answers the
        // listener.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.idleUntil(() -> users.user.get() != null);
        return users.user.get();
    }

    /** The data of the log that reached the data-log server at path for serverId. */
    private JSONObject logged(String path, String serverId) throws Exception {
        final AtomicReference<JSONObject> found = new AtomicReference<>();
        // Each pass rescans every request at the path and keeps the last one whose data has the
        // serverId. A data parameter that can't be parsed fails the test at once instead of
        // waiting.
        TestSdk.idleUntil(() -> {
            for (StandInServer.Request r : server.requests(path)) {
                try {
                    JSONObject data = new JSONObject(r.params.get("data"));
                    if (serverId.equals(data.optString("serverId"))) found.set(data);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The host's user listener: the logged-in user, and any other answer. */
    private static final class Users implements SsjjFNUserListener {
        final AtomicReference<SsjjFNUser> user = new AtomicReference<>();
        final List<String> others = new ArrayList<>();

        @Override
        public void onLoginSucceed(SsjjFNUser u) {
            user.set(u);
        }

        @Override
        public void onLoginFailed(String msg) {
            others.add("failed " + msg);
        }

        @Override
        public void onLoginCancel() {
            others.add("cancel");
        }

        @Override
        public void onSwitchUser(SsjjFNUser u) {
            others.add("switch " + u.uid);
        }

        @Override
        public void onLogout() {
            others.add("logout");
        }
    }
}
