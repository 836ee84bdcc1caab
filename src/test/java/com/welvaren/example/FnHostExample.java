package com.welvaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: the FN host's part, with the Korea adapter, under Robolectric (the Android host here)
 * against the stand-in server. The name ends in neither "Test" nor "Tests", so the normal test run
 * leaves it out; the README's start command runs it:
 *
 *   mvn -B -q test -Dtest=FnHostExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Every callback the host gets is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class FnHostExample {

    @Test
    public void run() throws Exception {
        // The SDK's servers: the stand-in, on this machine.
        StandInServer server = StandInServer.start();

        // The game's Activity, on a device with the Google packages the SDK looks for.
        TestSdk.installGooglePackages();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The host's setting: the SDK's servers are at serverUrl (FNAdapterKorea.init adds its domainName).
        HashMap<String, Object> ext = new HashMap<>();
        ext.put("serverUrl", server.getUrl());
        Welvaren.getInstance().initCustomConfig(activity, ext);

        // The host loads the adapter by name; its constructor is package-private.
        Constructor<?> constructor = Class.forName("com.lanvelor.fnsdk.platform.FNAdapterKorea").getDeclaredConstructor();
        constructor.setAccessible(true);
        SsjjFNAdapter adapter = (SsjjFNAdapter) constructor.newInstance();

        // init
        final AtomicReference<String> init = new AtomicReference<>();
        adapter.init(activity, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                init.set("onSucceed");
                System.out.println("init: onSucceed");
            }

            @Override
            public void onFailed(String msg) {
                init.set("onFailed");
                System.out.println("init: onFailed " + msg);
            }
        });
        TestSdk.idleUntil(() -> init.get() != null);

        // setUserListener
        final AtomicReference<SsjjFNUser> user = new AtomicReference<>();
        adapter.setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser u) {
                user.set(u);
                System.out.println("login: onLoginSucceed uid=" + u.uid + " name=" + u.name + " ext=" + u.ext);
            }

            @Override
            public void onLoginFailed(String msg) {
                System.out.println("login: onLoginFailed " + msg);
            }

            @Override
            public void onLoginCancel() {
                System.out.println("login: onLoginCancel");
            }

            @Override
            public void onSwitchUser(SsjjFNUser u) {
                System.out.println("switchUser: onSwitchUser uid=" + u.uid);
            }

            @Override
            public void onLogout() {
                System.out.println("logout: onLogout");
            }
        });

        // login: on the first run the terms screen comes first; the player agrees.
        adapter.login(activity);
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("player: agrees to the terms");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // Agreeing starts the login chain, which offers Google sign-in before the guest warning.
        // The player declines Google (the host hands the activity result to the adapter), then
        // confirms the guest warning.
        ShadowActivity screen = shadowOf(activity);
        TestSdk.idleUntil(() -> {
            ShadowActivity.IntentForResult signIn = screen.getNextStartedActivityForResult();
            if (signIn != null) {
                System.out.println("player: declines Google sign-in");
                adapter.onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
            }
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            return warning != null && warning.isShowing();
        });
        System.out.println("player: confirms the guest warning");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.idleUntil(() -> user.get() != null);

        // The game's logs, in the host's order.
        String uid = user.get().uid;
        adapter.logLoginFinish(uid);
        adapter.logSelectServer("1", "Hero", "s1");
        adapter.logCreateRole("role1", "Hero", "s1", "Server 1");
        adapter.logEnterGame("role1", "Hero", "1", "s1", "Server 1");
        adapter.logRoleLevel("2", "s1");
        System.out.println("host log: " + SsjjFNLogManager.getInstance().getEvents());
        // The data-log server gets the create-role and level logs a few seconds later.
        TestSdk.idleUntil(() -> !server.requests("/user_create_role.php").isEmpty()
                && !server.requests("/role_level.php").isEmpty());
        System.out.println("data log: user_create_role.php " + server.requests("/user_create_role.php").get(0).params.get("data"));
        System.out.println("data log: role_level.php " + server.requests("/role_level.php").get(0).params.get("data"));

        // pay (FNConfigKorea.payType "google"): productId = googleSku|oneStoreMarketItemId|oneStoreAdminItemId|samsungItemId
        SsjjFNProduct product = new SsjjFNProduct();
        product.uid = uid;
        product.serverId = "s1";
        product.roleId = "role1";
        product.productId = "gem100|0910001234|IA00001|gem100";
        product.price = "1100";
        product.callbackInfo = "order-1";
        final AtomicReference<String> paid = new AtomicReference<>();
        adapter.pay(activity, product, new SsjjFNPayListener() {
            @Override
            public void onSucceed() {
                paid.set("onSucceed");
                System.out.println("pay: onSucceed");
            }

            @Override
            public void onFailed(String msg) {
                paid.set("onFailed");
                System.out.println("pay: onFailed " + msg);
            }

            @Override
            public void onCancel() {
                paid.set("onCancel");
                System.out.println("pay: onCancel");
            }
        });
        // The Google path answers the host nothing; Play's stand-in ends every purchase unpaid.
        long end = System.currentTimeMillis() + 2000;
        TestSdk.idleUntil(() -> paid.get() != null || System.currentTimeMillis() > end);
        if (paid.get() == null) {
            System.out.println("pay: no callback; orders sent for verification: "
                    + server.requests("/pay/gwallet").size() + ", so the purchase ended unpaid");
        }

        // exit
        adapter.exit(new SsjjFNExitListener() {
            @Override
            public void onCompleted() {
                System.out.println("exit: onCompleted");
            }
        });
        server.stop();
    }
}
