/*
 * Calls FNAdapterKorea.pay the way the FN host does, for the "google", "oneStore" and "samsung"
 * pay types, and checks the order request the SDK sends to the server. The test class is both the
 * init listener and the pay listener, so every answer goes into answers as "succeed", "failed:"
 * plus the message, or "cancel". start sets the store's FNConfigKorea fields, inits the adapter,
 * removes the init's "succeed" and logs the player in with PayKit. Each test then makes its
 * store's cashier pay, calls pay and answers any purchase screen. stop destroys the adapter and
 * resets the pay type and all three cashiers.
 */
package com.lanvelor.fnsdk.platform;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import com.android.billingclient.api.PlayCashier;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.onestore.iap.api.OneStoreCashier;
import com.samsung.android.sdk.iap.lib.helper.GalaxyCashier;
import com.welvaren.open.Welvaren;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** FNAdapterKorea.pay as the FN host calls it, for each FNConfigKorea.payType; the test listens as the host. */
@RunWith(RobolectricTestRunner.class)
public class FNPayTest implements SsjjFNInitListener, SsjjFNPayListener {

    private Activity activity;
    private FNAdapterKorea adapter;
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Override
    public void onSucceed() {
        answers.add("succeed");
    }

    @Override
    public void onFailed(String msg) {
        answers.add("failed:" + msg);
    }

    @Override
    public void onCancel() {
        answers.add("cancel");
    }

    /** The host starts the adapter for this pay type; the player is logged in. */
    private void start(String payType) {
        FNConfigKorea.payType = payType;
        FNConfigKorea.googlepublicKey = PayKit.publicKey();
        FNConfigKorea.oneStoreAppId = "oa00700001";
        FNConfigKorea.isUseNewSdk = true;
        FNConfigKorea.oneStorePubliKey = PayKit.publicKey();
        activity = TestSdk.activity();
        TestSdk.pointAtServer(activity);
        adapter = new FNAdapterKorea();
        adapter.init(activity, this);
        // remove returns true only once init has answered "succeed", and it also empties the list
        // again, so the first answer to pay is always at index 0.
        TestSdk.idleUntil(() -> answers.remove("succeed"));
        PayKit.login();
    }

    private void pay(String productId) {
        SsjjFNProduct p = new SsjjFNProduct();
        // The uid is the suid from the login that start ran with PayKit.
        p.uid = Welvaren.getInstance().getSuid();
        p.serverId = "9";
        p.roleId = "role-1";
        // One product id per store, separated by "|". The tests show
        // "gem_g|one_gem|admin_gem|sam_gem" buying gem_g on "google", admin_gem on "oneStore" and
        // sam_gem on "samsung".
        p.productId = productId;
        p.price = "1100";
        p.callbackInfo = "cb-1";
        adapter.pay(activity, p, this);
    }

    @After
    public void stop() {
        adapter.onDestroy();
        FNConfigKorea.payType = "google";
        PlayCashier.reset();
        OneStoreCashier.reset();
        GalaxyCashier.reset();
    }

    @Test
    public void googlePayBuysTheGoogleSku() throws Exception {
        start("google");
        PlayCashier.pays(true);
        // Requests are counted before the purchase, so only the order this purchase makes is read.
        int from = PayKit.count("/pay/gwallet");
        Thread.sleep(4100); // a Google purchase within 4 s of the last one is dropped
        pay("gem_g|one_gem|admin_gem|sam_gem");
        assertParams(PayKit.nextOrder("/pay/gwallet", from), "productId", "gem_g", "serverId", "9",
                "callback_info", "cb-1", "pay_way", "1");
        // The wait ends when no purchase is left owned, meaning this one was consumed.
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);
    }

    @Test
    public void oneStorePayBuysTheMarketItemAndSucceeds() {
        start("oneStore");
        OneStoreCashier.pays();
        int from = PayKit.count("/pay/tstore");
        pay("gem_g|one_gem|admin_gem|sam_gem");
        // The store's purchase screen is answered and its result is passed back through the
        // adapter's onActivityResult.
        OneStoreCashier.answerScreen(activity, false, adapter::onActivityResult);
        TestSdk.idleUntil(() -> !answers.isEmpty());
        assertEquals("succeed", answers.get(0));
        assertParams(PayKit.orders("/pay/tstore", from).get(0).params, "product_id", "admin_gem",
                "callback_info", "cb-1", "pay_way", "1", "target_info", "");
        // The test ends only after the latest dialog has been dismissed.
        TestSdk.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && !d.isShowing();
        });
    }

    @Test
    public void samsungPayBuysTheSamsungItemAndSucceeds() {
        start("samsung");
        GalaxyCashier.pays();
        int from = PayKit.count("/pay/samsung");
        pay("gem_g|one_gem|admin_gem|sam_gem");
        // Answers the screen the "samsung" cashier started for this purchase.
        GalaxyCashier.answer(GalaxyCashier.startedScreen());
        TestSdk.idleUntil(() -> !answers.isEmpty());
        assertEquals("succeed", answers.get(0));
        assertEquals("sam_gem", PayKit.orders("/pay/samsung", from).get(0).params.get("product_id"));
    }

    @Test
    public void productIdWithoutTheStoresPartIsRefused() {
        start("samsung");
        pay("gem_g|one_gem|admin_gem");
        // With only three parts, "samsung" has no product id, and pay fails before it returns,
        // because the answer is read with no wait.
        assertEquals("failed:productId error!", answers.get(0));
    }
}
