/*
 * Tests switching user and logging out through the adapter, as a host game would. start() clears
 * the dialog manager's kept references, inits the adapter against the test server and waits for
 * init to answer. It then installs a user listener that turns each callback into a short string in
 * heard. Each test drives a login, then switch or logout, and asserts on exactly what heard holds.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.welvaren.kr.login.LoginKit;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The host's switch-user and logout through FNAdapterKorea. */
@RunWith(RobolectricTestRunner.class)
public class FNSwitchUserTest {

    /**
     * Both the count and the order of entries are asserted, so any extra callback fails a test.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    private FNAdapterKorea start() {
        // The dialog manager is a singleton that outlives a single test, so references it kept
        // from an earlier test are dropped first.
        WelvarenDialogManager.getInstance().clearReferences();
        activity = TestSdk.activity();
        TestSdk.pointAtServer(activity);
        FNAdapterKorea adapter = new FNAdapterKorea();
        adapter.init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                heard.add("init");
            }

            @Override
            public void onFailed(String msg) {
                heard.add("init failed");
            }
        });
        // This returns once init answers with either success or failure; clearing afterwards
        // leaves only user-listener callbacks in the list.
        TestSdk.idleUntil(() -> !heard.isEmpty());
        heard.clear();
        adapter.setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                heard.add("login " + user.uid);
            }

            @Override
            public void onLoginFailed(String msg) {
                heard.add("failed " + msg);
            }

            @Override
            public void onLoginCancel() {
                heard.add("cancel");
            }

            @Override
            public void onSwitchUser(SsjjFNUser user) {
                heard.add("switch " + user.uid + " " + user.name);
            }

            @Override
            public void onLogout() {
                heard.add("logout");
            }
        });
        return adapter;
    }

    @Test
    public void switchUserAnswersOnSwitchUserWithTheNewAccount() {
        FNAdapterKorea adapter = start();
        // A user is logged in first, so the switch has an account to leave and the logout has a
        // session to end.
        LoginKit.loginAsUser();
        adapter.switchUser(activity);
        // switchUser opens a login screen, so the guest-switch button has to show before it can be
        // clicked.
        TestSdk.idleUntil(() -> LoginKit.shows(R.id.bt_guest_switch));
        LoginKit.click(R.id.bt_guest_switch);

        TestSdk.idleUntil(() -> !heard.isEmpty());
        assertEquals(1, heard.size());
        // There must be exactly one callback: the uid held in SsjjKrUser, then a name of "guest"
        // followed by digits, for example "guest42".
        assertTrue(heard.get(0), heard.get(0).matches("switch " + SsjjKrUser.uid + " guest\\d+"));
    }

    @Test
    public void logoutAnswersOnLogoutAndTheNextLoginAsksAgain() {
        FNAdapterKorea adapter = start();
        LoginKit.loginAsUser();
        adapter.logout(activity);
        // No idling happens before this check, so onLogout has to be called from within logout()
        // itself.
        assertEquals("[logout]", heard.toString());

        // The auto-login requests are counted before login; the count must be unchanged once the
        // login screen shows, proving logout stopped any silent re-login.
        int autoLogins = TestSdk.server().requests("/user/auto_login").size();
        adapter.login(activity);
        TestSdk.idleUntil(() -> LoginKit.shows(R.id.bt_confirm) || LoginKit.shows(R.id.bt_google_login));
        assertEquals(autoLogins, TestSdk.server().requests("/user/auto_login").size());
        // Still only "logout" here: showing the login screen calls no login callback.
        assertEquals("[logout]", heard.toString());
    }
}
