/*
 * Tests Apple login and bind through the SDK's web dialog and a Google sign-in started from a web
 * page. appleRedirects plays Apple's part: it reads the authorize URL the dialog loaded and
 * navigates to its redirect_uri with a code, an id token and a state in the fragment. The tests
 * then check what /user/login_apple_by_token received and what the game's Recorder answered. The
 * @After returns the server's rand status to "0" after the bind test sets it to "2".
 */
package com.welvaren.kr.login;

import static com.welvaren.kr.login.LoginKit.click;
import static com.welvaren.kr.login.LoginKit.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Apple's login and bind through the web dialog, and Google's sign-in asked for by a web page. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    private final StandInServer server = TestSdk.server();
    private final LoginKit.Recorder game = new LoginKit.Recorder();

    @After
    public void plainRandStatus() {
        server.setRandStatus("0");
    }

    /** Apple's authorize page answers with a redirect to the SDK's redirect_uri carrying the page's state. */
    private boolean appleRedirects(String idToken, String state) {
        Uri authorize = Uri.parse(LoginKit.pageUrl());
        assertEquals("appleid.apple.com", authorize.getHost());
        return LoginKit.navigate(authorize.getQueryParameter("redirect_uri") + "#code=c0de&id_token=" + idToken + "&state="
                + (state != null ? state : authorize.getQueryParameter("state")));
    }

    /**
     * Throws IndexOutOfBoundsException when no Apple login request has been sent yet.
     */
    private StandInServer.Request lastAppleLogin() {
        List<StandInServer.Request> sent = server.requests("/user/login_apple_by_token");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void appleLoginFromTheLoginChoice() {
        Activity activity = LoginKit.start();
        LoginStats.setTermsAgreed(activity);
        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_ios_login));
        click(R.id.bt_ios_login);

        assertTrue(appleRedirects("apple-login", null));
        assertTrue(game.await(), game.await().startsWith("complete:apple"));
        assertEquals("apple-login", lastAppleLogin().params.get("identityToken"));
        assertEquals("c0de", lastAppleLogin().params.get("authorizationCode"));
        // "no" because this login starts from the login choice rather than binding an account.
        assertEquals("no", lastAppleLogin().params.get("bind_tmp_user"));
        assertFalse(shows(R.id.bt_ios_login));
    }

    /**
     * The bind must mark bind_tmp_user "yes" and send the logged-in account's token, and the game
     * hears of the existing user rather than an Apple one.
     */
    @Test
    public void appleBindFromTheAccountScreen() {
        Activity activity = LoginKit.start();
        server.setRandStatus("2");
        String token = LoginKit.loginAsUser().getString("access_token");
        Welvaren.getInstance().switchUser(activity, game);
        click(R.id.bt_bind);
        click(R.id.bt_ios_bind);

        appleRedirects("apple-bind", null);
        assertTrue(game.await(), game.await().startsWith("complete:user"));
        assertEquals("yes", lastAppleLogin().params.get("bind_tmp_user"));
        assertEquals(token, lastAppleLogin().params.get("oauth_token"));
    }

    @Test
    public void appleRedirectWithAnotherStateClosesWithoutLogin() {
        Activity activity = LoginKit.start();
        LoginStats.setTermsAgreed(activity);
        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_ios_login));
        click(R.id.bt_ios_login);
        int sent = server.requests("/user/login_apple_by_token").size();

        // The navigation is still taken over, but with a state the page did not issue no login
        // request is sent, the game gets no answer and the login choice stays shown.
        assertTrue(appleRedirects("apple-other", "0123456789abcdef0123456789abcdef"));
        assertEquals(sent, server.requests("/user/login_apple_by_token").size());
        assertTrue(game.answers.isEmpty());
        assertTrue(shows(R.id.bt_ios_login));
    }

    /**
     * The custom scheme URL from a plain page must be taken over and start Google sign-in with
     * request code 0, even though no login dialog exists; the wait on a saved token covers the
     * asynchronous login.
     */
    @Test
    public void webPageAsksForGoogleLoginWithNoLoginDialogBuilt() {
        Activity activity = LoginKit.start();
        Welvaren.getInstance().showCafePage(activity, server.getUrl() + "/event/news");
        assertTrue(LoginKit.navigate("welvaren://google_login_by_native"));

        assertEquals(0, LoginKit.answerGoogle(activity, "web@example.com"));
        TestSdk.idleUntil(() -> !SdkSession.getInstance().getLocalSavedToken().isEmpty());
        List<StandInServer.Request> sent = server.requests("/user/login_google_by_token");
        assertEquals("web@example.com", sent.get(sent.size() - 1).params.get("email"));
        // the login went through to its end: no "could not read the login" afterwards
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.tv_google_login_successful)));
    }
}
