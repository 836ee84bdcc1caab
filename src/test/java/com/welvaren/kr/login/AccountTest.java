package com.welvaren.kr.login;

import static com.welvaren.kr.login.LoginKit.click;
import static com.welvaren.kr.login.LoginKit.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.util.LoginStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The account screens after a login: account, bind, switch, the new-day bind prompt, logout and the banned Google account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final StandInServer server = TestSdk.server();
    /**
     * Records what the game's listener hears; await returns the answer once it has come.
     */
    private final LoginKit.Recorder game = new LoginKit.Recorder();

    @After
    public void plainRandStatus() {
        server.setRandStatus("0");
    }

    private StandInServer.Request lastGoogleLogin() {
        // Throws if no Google login has been sent yet, so callers use it only after a sign-in has
        // been answered.
        List<StandInServer.Request> sent = server.requests("/user/login_google_by_token");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void accountScreenSwitchesAndBindsThroughPlayGamesFirst() {
        Activity activity = LoginKit.start();
        // Set before the login so that the login's answer carries it, as the new-day test reads
        // back from game.values.
        server.setRandStatus("2");
        String token = LoginKit.loginAsUser().getString("access_token");
        Welvaren.getInstance().switchUser(activity, game);

        click(R.id.bt_switch);
        assertTrue(shows(R.id.bt_google_switch));
        // Back returns from the switch screen to the account screen, where the bind button is.
        click(R.id.iv_back);
        click(R.id.bt_bind);
        click(R.id.bt_google_bind);

        assertEquals(3, LoginKit.answerGoogle(activity, "bind@example.com"));
        assertTrue(game.await(), game.await().startsWith("complete:user"));
        // The bind goes out as a Google token login that is marked as a bind of the temporary user
        // and carries the current login's access token as oauth_token.
        assertEquals("yes", lastGoogleLogin().params.get("bind_tmp_user"));
        assertEquals(token, lastGoogleLogin().params.get("oauth_token"));
        // Once the bind is done, the Google bind button is no longer shown.
        assertFalse(shows(R.id.bt_google_bind));
    }

    /** The account screen's Google bind: Play Games bind is answered with no account. */
    private Activity playGamesBindDeclined() {
        Activity activity = LoginKit.start();
        server.setRandStatus("2");
        LoginKit.loginAsUser();
        Welvaren.getInstance().switchUser(activity, game);
        click(R.id.bt_bind);
        click(R.id.bt_google_bind);
        // The helper stops after the Play Games answer. Each caller then answers the next Google
        // sign-in itself.
        assertEquals(3, LoginKit.answerGoogle(activity, null));
        return activity;
    }

    @Test
    public void bindFallsBackToGoogleAccountBind() {
        // The declined Play Games bind is followed by a second Google sign-in, and its answer
        // completes the bind with a single answer to the game.
        assertEquals(1, LoginKit.answerGoogle(playGamesBindDeclined(), "fallback@example.com"));

        assertTrue(game.await(), game.await().startsWith("complete:user"));
        assertEquals(1, game.answers.size());
        assertEquals("yes", lastGoogleLogin().params.get("bind_tmp_user"));
    }

    @Test
    public void bannedAccountAtTheLastTaskIsReportedToTheGameAs401() {
        server.banGoogleAccount("banned-bind@example.com");
        // The fallback sign-in uses the banned account, so the game hears the localized forbid
        // message as an error, once.
        LoginKit.answerGoogle(playGamesBindDeclined(), "banned-bind@example.com");

        assertEquals("error:" + LangHelper.getString("forbid_google_account_message"), game.await());
        assertEquals(1, game.answers.size());
    }

    @Test
    public void newDayBindPromptClosesWithTheAutoLogin() {
        Activity activity = LoginKit.start();
        server.setRandStatus("2");
        String name = LoginKit.loginAsUser().getString("username");
        // played on an earlier day
        activity.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE).edit().putInt("loginTimes", 1).commit();

        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_google_bind));
        // The game gets no answer while the bind prompt is open; the auto-login's result is held
        // back until the prompt closes.
        assertTrue(game.answers.isEmpty());
        click(R.id.iv_close);

        assertEquals("complete:" + name, game.await());
        assertEquals("2", game.values.getString("randStatus"));
        assertFalse(shows(R.id.bt_google_bind));
        assertNotEquals("1234-12-12", LoginStats.getLastLoginDate(activity));
    }

    @Test
    public void switchUserShowsTheSwitchScreenAndItsListenerHearsTheResult() {
        Activity activity = LoginKit.start();
        // With the terms already agreed, authorize goes straight to the login buttons instead of
        // the terms screen.
        LoginStats.setTermsAgreed(activity);
        LoginKit.Recorder first = new LoginKit.Recorder();
        Welvaren.getInstance().authorize(activity, first);
        TestSdk.idleUntil(() -> shows(R.id.bt_guest_login));
        click(R.id.bt_guest_login);
        // Waits for the guest login, so the switch below starts from a logged-in guest.
        first.await();

        Welvaren.getInstance().switchUser(activity, game);
        click(R.id.bt_guest_switch);
        assertTrue(game.await(), game.await().startsWith("complete:guest"));
        // The first recorder still holds only its login answer, so the switch result goes to the
        // listener passed to switchUser alone.
        assertEquals(1, first.answers.size());
    }

    @Test
    public void cleanLocalDataLogsOutSoTheNextLoginAsks() {
        Activity activity = LoginKit.start();
        LoginStats.setTermsAgreed(activity);
        LoginKit.loginAsUser();
        Welvaren.getInstance().cleanLocalData();
        // cleanLocalData empties the saved token and shows the logout toast.
        assertEquals("", SdkSession.getInstance().getLocalSavedToken());
        assertEquals(activity.getString(R.string.tv_logout_successful), ShadowToast.getTextOfLatestToast());

        int autoLogins = server.requests("/user/auto_login").size();
        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_google_login));
        // With no saved token, authorize shows the Google login button without sending any
        // auto_login request.
        assertEquals(autoLogins, server.requests("/user/auto_login").size());
    }

    @Test
    public void bannedGoogleAccountIsSignedOutAndForgottenThenGuestIsOffered() {
        Activity activity = LoginKit.start();
        LoginKit.loginAsUser();
        server.banGoogleAccount("banned@example.com");
        Welvaren.getInstance().switchUser(activity, game);
        click(R.id.bt_google_switch);

        LoginKit.answerGoogle(activity, "banned@example.com");
        TestSdk.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The banned sign-in shows a toast ending in ErrorCode:401. It also signs out of Google
        // and clears the saved token, as the next two asserts check.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("ErrorCode:401"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals("", SdkSession.getInstance().getLocalSavedToken());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Pressing the guest dialog's negative button leaves the game with no answer at all.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(game.answers.isEmpty());
    }
}
