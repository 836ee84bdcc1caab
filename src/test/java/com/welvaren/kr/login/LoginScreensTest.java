/*
 * Drives the SDK's login screens under Robolectric by calling Welvaren.authorize, clicking views
 * by id and checking the answers the Recorder `game` receives and the requests the test server
 * records. Two setups reach the screens: firstRun leaves the terms unagreed so the terms screen
 * shows, and choice records agreement first so the login choice shows instead. Web pages are
 * checked through the URL last loaded into the dialog and then closed, because an open page would
 * keep the next one from showing. One check reads the login chain through reflection, so it
 * depends on the private fields named "chain", "first" and "activity".
 */
package com.welvaren.kr.login;

import static com.welvaren.kr.login.LoginKit.click;
import static com.welvaren.kr.login.LoginKit.pageUrl;
import static com.welvaren.kr.login.LoginKit.shows;
import static com.welvaren.kr.login.LoginKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.welvaren.kr.login.core.chain.LoginChainController;
import com.welvaren.kr.login.core.chain.LoginTask;
import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.util.LoginStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The terms, login-choice, own-account, find-account, guest-warning and service screens, from Welvaren.authorize. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Tests read request counts relative to a count taken inside the test, so requests sent before
     * that point do not affect the checks.
     */
    private final StandInServer server = TestSdk.server();
    /**
     * JUnit builds a new instance for each test method, so the answers list starts empty and the
     * checks that no answer arrived hold per test.
     */
    private final LoginKit.Recorder game = new LoginKit.Recorder();

    /**
     * Runs even when a test fails, so a page left open does not block the next test's page and
     * debug logging switched on by one test does not carry into later ones.
     */
    @After
    public void closePage() {
        LoginKit.closeAnyPage();
        SdkLog.disableDebug();
    }

    /** A first run: the terms screen. */
    private Activity firstRun() {
        // start drops the login dialog of an earlier test and initialises the SDK; the terms
        // screen appears after authorize only once the looper has run, hence the wait on the
        // confirm button below.
        Activity activity = LoginKit.start();
        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_confirm));
        return activity;
    }

    /** Terms agreed earlier and no saved login: the login choice. */
    private Activity choice() {
        Activity activity = LoginKit.start();
        // With agreement already stored the terms screen is skipped, and the Google button is what
        // marks the login choice as shown.
        LoginStats.setTermsAgreed(activity);
        Welvaren.getInstance().authorize(activity, game);
        TestSdk.idleUntil(() -> shows(R.id.bt_google_login));
        return activity;
    }

    /**
     * The index picks one of the clickable spans in the terms text; calling onClick is what a tap
     * on that span does. Idling afterwards lets the page or screen it opens show before the caller
     * looks for it.
     */
    private static void clickLink(int index) {
        TextView terms = view(R.id.tv_terms);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[index].onClick(terms);
        TestSdk.idleUntil(() -> true);
    }

    /** The activity that the login chain's first task still holds. */
    private static Object firstTaskActivity() throws ReflectiveOperationException {
        // Each lookup throws NoSuchFieldException, a ReflectiveOperationException the test passes
        // on, if the private field it names is renamed.
        Field chain = LoginChainController.class.getDeclaredField("chain");
        chain.setAccessible(true);
        Object tasks = chain.get(LoginChainController.getInstance());
        Field first = tasks.getClass().getDeclaredField("first");
        first.setAccessible(true);
        Field activity = LoginTask.class.getDeclaredField("activity");
        activity.setAccessible(true);
        return activity.get(first.get(tasks));
    }

    /**
     * Validation runs on the login click, so each call produces either a toast or a request to
     * /user/login.
     */
    private static void fillForm(String id, String password) {
        ((EditText) view(R.id.et_account)).setText(id);
        ((EditText) view(R.id.et_password)).setText(password);
        click(R.id.bt_login);
    }

    /**
     * Link 0 opens the terms page with subtab tab06 and link 1 the one with tab05; each page is
     * closed before the next click so pageUrl reads the new page.
     */
    @Test
    public void termsLinksOpenTheTermsPagesOrTheirDetailForNetFun() {
        firstRun();
        clickLink(0);
        assertTrue(pageUrl(), pageUrl().endsWith("?ac=help&tab=agree&subtab=tab06"));
        LoginKit.closePage();
        clickLink(1);
        assertTrue(pageUrl(), pageUrl().endsWith("?ac=help&tab=agree&subtab=tab05"));
        LoginKit.closePage();

        // With this channel code link 0 no longer loads a page but shows the privacy statement
        // text in the dialog, and closing that returns to the terms screen.
        SdkSession.getInstance().setChannelCode("NetFun");
        clickLink(0);
        TextView content = view(R.id.tv_terms_content);
        assertEquals(content.getContext().getString(R.string.tv_privacy_statement), content.getText().toString());
        click(R.id.iv_close);
        assertTrue(shows(R.id.bt_confirm));
    }

    /**
     * Confirming stores the agreement and starts Google sign-in at once, with request code 2 on
     * this path against 0 from the choice screen's Google button.
     */
    @Test
    public void termsConfirmRecordsAgreementThenThePlayGamesLoginLeads() {
        Activity activity = firstRun();
        click(R.id.bt_confirm);

        assertTrue(LoginStats.isTermsAgreed(activity));
        assertEquals(2, LoginKit.answerGoogle(activity, "games@example.com"));
        assertTrue(game.await(), game.await().startsWith("complete:google"));
        assertFalse(shows(R.id.bt_confirm));
    }

    /**
     * Debug logging is switched on before the click so the SDK writes its debug lines during the
     * login, which are then scanned for the access token the reply carried.
     */
    @Test
    public void choiceGoogleSignsInWithGoogleFirst() {
        Activity activity = choice();
        SdkLog.enableDebug();
        click(R.id.bt_google_login);

        assertEquals(0, LoginKit.answerGoogle(activity, "account@example.com"));
        assertTrue(game.await(), game.await().startsWith("complete:google"));
        // The server must have received the email from Google's answer, and no alert dialog means
        // the guest warning was not shown.
        List<StandInServer.Request> sent = server.requests("/user/login_google_by_token");
        assertEquals("account@example.com", sent.get(sent.size() - 1).params.get("email"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the debug lines keep the reply's token out
        String token = game.values.getString("access_token");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }
    }

    @Test
    public void choiceGuestLogsIn() {
        choice();
        click(R.id.bt_guest_login);
        assertTrue(game.await(), game.await().startsWith("complete:guest"));
        assertFalse(shows(R.id.bt_guest_login));
    }

    @Test
    public void choiceCloseCancels() {
        choice();
        click(R.id.iv_close);
        assertEquals("cancel", game.await());
        assertFalse(shows(R.id.bt_guest_login));
    }

    @Test
    public void ownAccountFormLogsIn() {
        choice();
        click(R.id.bt_ssjj_login);
        fillForm("player", "secret1");

        assertTrue(game.await(), game.await().startsWith("complete:user"));
        assertFalse(shows(R.id.bt_login));
    }

    /**
     * "12345" has 5 characters, below the minimum of 6, and the 21-digit string is one over the
     * maximum of 20; an empty account gets its own message. None of these reaches /user/login, so
     * the count stays at its starting value.
     */
    @Test
    public void ownAccountFormRefusesEmptyFieldsAndPasswordsOutside6To20() {
        Activity activity = choice();
        click(R.id.bt_ssjj_login);
        int sent = server.requests("/user/login").size();

        fillForm("", "secret1");
        assertEquals(activity.getString(R.string.tv_account_or_password_error), ShadowToast.getTextOfLatestToast());
        fillForm("player", "12345");
        assertEquals(activity.getString(R.string.tv_password_hint), ShadowToast.getTextOfLatestToast());
        fillForm("player", "123456789012345678901");
        assertEquals(activity.getString(R.string.tv_password_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests("/user/login").size());

        // Exactly 20 characters is accepted, and awaiting the game's answer ensures the request
        // has been sent before it is counted.
        fillForm("player", "12345678901234567890");
        game.await();
        assertEquals(sent + 1, server.requests("/user/login").size());
    }

    @Test
    public void ownAccountFormLinksOpenTheirPagesAndScreens() {
        choice();
        click(R.id.bt_ssjj_login);

        click(R.id.tv_change_password);
        assertTrue(pageUrl(), pageUrl().startsWith(server.getUrl() + "/passport/pwd/?"));
        LoginKit.closePage();
        click(R.id.tv_cancellation);
        assertTrue(pageUrl(), pageUrl().startsWith(server.getUrl() + "/passport/drop/?"));
        LoginKit.closePage();
        click(R.id.tv_customer_service);
        // Either form of the customer service page is accepted, since the page depends on whether
        // an access token is held, as the last test of this class shows.
        assertTrue(pageUrl(), pageUrl().contains("/passport/inquiry/?") || pageUrl().contains("ct=help&ac=index"));
        LoginKit.closePage();

        // Back leaves the find-account screen for the form, whose guest link must still log in.
        click(R.id.tv_find_account);
        assertTrue(shows(R.id.tv_find_account_id));
        click(R.id.iv_back);
        click(R.id.tv_guest_login);
        assertTrue(game.await(), game.await().startsWith("complete:guest"));
    }

    @Test
    public void findAccountListsTheDeviceIdsAndAnswersThePasswordMessage() {
        choice();
        // Logging in as an own account first gives the device an account id to list.
        String name = LoginKit.loginAsUser().getString("username");
        click(R.id.bt_ssjj_login);
        click(R.id.tv_find_account);

        click(R.id.tv_find_account_id);
        click(R.id.tv_find_id);
        // The id list fills after the lookup answers, and each id is expected to end its line,
        // hence name followed by a newline.
        TestSdk.idleUntil(() -> ((TextView) view(R.id.tv_account_id)).getText().length() > 0);
        assertTrue(((TextView) view(R.id.tv_account_id)).getText().toString().contains(name + "\n"));
        click(R.id.tv_cancel);

        // The first click opens the password screen; the second, after the id is entered, sends
        // the request whose reply text is then shown.
        click(R.id.tv_find_password);
        ((EditText) view(R.id.et_account_id)).setText(name);
        click(R.id.tv_find_password);
        TestSdk.idleUntil(() -> ((TextView) view(R.id.tv_account_password)).getText().length() > 0);
        assertEquals("A password reset guide has been sent.", ((TextView) view(R.id.tv_account_password)).getText().toString());
    }

    @Test
    public void guestWarningConfirmLogsInAsGuest() throws Exception {
        Activity activity = choice();
        click(R.id.bt_google_login);
        // A null email makes answerGoogle report RESULT_CANCELED, which brings up the guest
        // warning alert.
        LoginKit.answerGoogle(activity, null);

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(game.await(), game.await().startsWith("complete:guest"));
        // A single answer shows that the cancelled Google attempt did not also report to the game.
        assertEquals(1, game.answers.size());
        // the Google task that failed over to the guest one lets go of the game's activity
        assertNull(firstTaskActivity());
    }

    @Test
    public void guestWarningCancelReturnsToTheLoginChoice() {
        Activity activity = choice();
        click(R.id.bt_google_login);
        LoginKit.answerGoogle(activity, null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> true);
        assertTrue(shows(R.id.bt_google_login));
        assertTrue(game.answers.isEmpty());
    }

    /**
     * Cancelling the first sign-in, request code 2, makes the chain start its next task, a sign-in
     * with code 0; cancelling that one too shows the guest warning while the game still has no
     * answer.
     */
    @Test
    public void chainFallsThroughToTheNextTaskUntilTheLast() {
        Activity activity = firstRun();
        click(R.id.bt_confirm);

        assertEquals(2, LoginKit.answerGoogle(activity, null));
        assertEquals(0, LoginKit.answerGoogle(activity, null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(game.answers.isEmpty());
    }

    @Test
    public void customerServicePageWithoutAndWithAToken() {
        Activity activity = LoginKit.start();
        // With an empty token the customer service dialog opens the inquiry page; after a login it
        // opens the help index with the token and ends with os=2.
        Welvaren.setAccessToken("", "0");
        Welvaren.getInstance().customDialog(activity);
        assertTrue(pageUrl(), pageUrl().startsWith(server.getUrl() + "/passport/inquiry/?"));
        LoginKit.closePage();

        String token = LoginKit.loginAsUser().getString("access_token");
        Welvaren.getInstance().customDialog(activity);
        assertTrue(pageUrl(), pageUrl().startsWith(server.getUrl() + "/?ct=help&ac=index&access_token=" + token));
        assertTrue(pageUrl(), pageUrl().endsWith("&os=2"));
        LoginKit.closePage();
    }
}
