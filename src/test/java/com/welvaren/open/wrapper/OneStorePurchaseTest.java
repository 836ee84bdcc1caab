package com.welvaren.open.wrapper;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.onestore.iap.api.OneStoreCashier;
import com.samsung.android.sdk.iap.lib.helper.GalaxyCashier;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * ONE store purchases (the new way) through Welvaren.purchase, the store's answers relayed by
 * Welvaren.onActivityResult; and Welvaren.onDestroy releasing the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStorePurchaseTest {

    private static final String TSTORE = "/pay/tstore";
    private Activity activity;

    @Before
    public void start() {
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_TSTORE, "");
        PayKit.login();
    }

    @After
    public void reset() {
        OneStoreCashier.reset();
        GalaxyCashier.reset();
    }

    private PayKit.Outcome buy(boolean gift) {
        PayKit.Outcome outcome = new PayKit.Outcome();
        SsjjProduct p = PayKit.product("one_gem", gift, outcome);
        // The admin item id is what the server order carries as product_id. The public key pairs
        // with the private key PayKit.sign uses.
        p.setMarketAppID("oa00700001");
        p.setAdminItemID("admin_gem");
        p.setOneStorePublicKey(PayKit.publicKey());
        Welvaren.getInstance().purchase(activity, p);
        return outcome;
    }

    /** The purchase's waiting dialog is gone: the purchase has ended and the next one may start. */
    private static void awaitEnd() {
        TestSdk.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && !d.isShowing();
        });
    }

    /** Buys; the store's purchase screen answers; answers the callback's first answer once the purchase has ended. */
    private String buyOnScreen(boolean gift, boolean storeLosesPurchase) {
        PayKit.Outcome outcome = buy(gift);
        // The store's screen is expected under request code 4096, and its result goes straight
        // into Welvaren.onActivityResult.
        assertEquals(4096, OneStoreCashier.answerScreen(activity, storeLosesPurchase, Welvaren.getInstance()::onActivityResult));
        String answer = outcome.await();
        awaitEnd();
        // A short wait after the end lets any late second callback arrive, so the size check
        // catches an answer given twice.
        PayKit.settle(100);
        assertEquals(1, outcome.answers.size());
        return answer;
    }

    @Test
    public void unpaidPurchaseFailsAndFreesTheNext() {
        int from = PayKit.count(TSTORE);
        assertEquals("failure:The user cancelled (1)", buyOnScreen(false, false));
        // A second purchase right after the first shows that the first released the purchase in
        // progress. Neither purchase reached the server.
        assertEquals("failure:The user cancelled (1)", buyOnScreen(false, false));
        assertEquals(from, PayKit.count(TSTORE));
    }

    @Test
    public void paidGiftIsVerifiedConsumedAndReported() {
        OneStoreCashier.pays();
        int from = PayKit.count(TSTORE);
        assertEquals("success", buyOnScreen(true, false));

        Map<String, String> order = PayKit.orders(TSTORE, from).get(0).params;
        // The signature must equal the test key's signature over the same purchase data, and the
        // gift's friend arrives as target_info.
        assertTrue(order.get("txid").startsWith("ONE."));
        assertTrue(order.get("purchase_data").contains("\"productId\":\"one_gem\""));
        assertParams(order, "product_id", "admin_gem", "signature", PayKit.sign(order.get("purchase_data")),
                "callback_info", "cb-1", "oauth_token", Welvaren.getInstance().getToken(),
                "pay_way", "2", "target_info", "friend-7");
        // Nothing is left owned, so the item was consumed after the server took the order.
        assertEquals(0, OneStoreCashier.owned());
    }

    @Test
    public void billingThatNeedsALoginFailsAndOpensTheStoreLogin() {
        OneStoreCashier.signOut();
        assertEquals("failure:Login to ONE store is needed (10)", buy(false).await());
        // After the failure, the store's login screen is opened under request code 4097.
        assertEquals(4097, OneStoreCashier.answerScreen(activity, false, Welvaren.getInstance()::onActivityResult));
        awaitEnd();

        // signed in now: the next purchase reaches the store's purchase screen
        OneStoreCashier.pays();
        assertEquals("success", buyOnScreen(false, false));
    }

    @Test
    public void consumeFailingAfterTheServerTookTheOrderIsReportedOnceAndFreesTheNext() {
        OneStoreCashier.pays();
        int from = PayKit.count(TSTORE);
        assertEquals("failure:The item is not owned (8)", buyOnScreen(false, true));
        // Exactly one order reached the server before the consume failed. The failure is the only
        // answer, and the next purchase still succeeds.
        assertEquals(from + 1, PayKit.count(TSTORE));
        assertEquals("success", buyOnScreen(false, false));
    }

    @Test
    public void onDestroyReleasesTheStores() {
        buyOnScreen(false, false);
        // One store client stays connected after a purchase.
        assertEquals(1, OneStoreCashier.openClients());
        // a Samsung payment under way
        GalaxyCashier.pays();
        PayKit.Outcome samsung = new PayKit.Outcome();
        SsjjProduct p = PayKit.product("sam_gem", false, samsung);
        p.setPayType(Welvaren.payType.TYPE_PAY_SAMSUNG);
        Welvaren.getInstance().purchase(activity, p);
        Intent screen = GalaxyCashier.startedScreen();

        Welvaren.getInstance().onDestroy();
        assertEquals(0, OneStoreCashier.openClients());
        // The Samsung screen answering after onDestroy gives no callback within 300 ms.
        GalaxyCashier.answer(screen);
        PayKit.settle(300);
        assertTrue(samsung.answers.isEmpty());

        // a purchase afterwards connects again
        OneStoreCashier.pays();
        assertEquals("success", buyOnScreen(false, false));
        // The later purchase connects a new client.
        assertEquals(1, OneStoreCashier.openClients());
    }
}
