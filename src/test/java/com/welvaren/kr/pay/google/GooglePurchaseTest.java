/*
 * Tests Google Play purchases made through purchaseByGoogleWallet against PlayCashier, where
 * pays() decides whether a purchase gets paid, own() seeds a purchase already held and owned()
 * counts those not yet consumed. Orders are read from the server's /pay/gwallet requests through
 * PayKit, counted from a starting index taken in each test. Every test starts by initialising with
 * the game's public key and logging in, which gives suid. Purchases and order checks within 4 s of
 * the last are dropped, so waitOutThrottle comes before each purchase, enterGame or onStart.
 */
package com.welvaren.kr.pay.google;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayCashier;
import com.welvaren.open.Welvaren;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;
import com.welvaren.util.codec.AccountIdCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Google Play purchases through Welvaren.purchaseByGoogleWallet, and the pending orders sent again. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

    private static final String GWALLET = "/pay/gwallet";
    private Activity activity;
    private String suid;

    @Before
    public void start() {
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, PayKit.publicKey());
        suid = PayKit.login();
    }

    /**
     * Resets seeded purchases and server verification so one test's leftovers do not reach the
     * next.
     */
    @After
    public void reset() {
        PlayCashier.reset();
        TestSdk.server().setVerificationFails(false);
    }

    /** Purchases and order checks within 4 s of the last one are dropped: wait that out. */
    static void waitOutThrottle() throws InterruptedException {
        // 4100 is the 4 s window plus 100 ms of margin; if the last call was 1000 ms ago this
        // sleeps 3100 ms, and if the window has passed it does not sleep.
        long wait = BaseGooglePay.lastCallTime + 4100 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    private void buy(String sku, boolean gift) throws InterruptedException {
        waitOutThrottle();
        Welvaren.getInstance().purchaseByGoogleWallet(activity, PayKit.product(sku, gift, null));
    }

    /**
     * Without PlayCashier.pays(true) the purchase is not paid and no order reaches /pay/gwallet.
     */
    @Test
    public void unpaidPurchaseSendsNothingAndEnds() throws Exception {
        int from = PayKit.count(GWALLET);
        buy("gem_100", false);
        PayKit.settle(300);
        assertEquals(from, PayKit.count(GWALLET));

        // it has ended: the next purchase goes through at once
        PlayCashier.pays(true);
        Welvaren.getInstance().purchaseByGoogleWallet(activity, PayKit.product("gem_100", false, null));
        // Waiting for a new /pay/gwallet request proves that second purchase went through even
        // without waitOutThrottle.
        TestSdk.idleUntil(() -> PayKit.count(GWALLET) > from);
    }

    @Test
    public void paidGiftIsVerifiedSentAndConsumed() throws Exception {
        PlayCashier.pays(true);
        int from = PayKit.count(GWALLET);
        buy("gem_100", true);
        Map<String, String> order = PayKit.nextOrder(GWALLET, from);
        assertTrue(order.get("orderId").startsWith("GPA."));
        // The role, server, callback, gift target and pay_way values come from the product PayKit
        // builds; the oauth_token is the current login's.
        assertParams(order, "productId", "gem_100", "uid", suid, "serverId", "9", "role_id", "role-1",
                "callback_info", "cb-1", "oauth_token", Welvaren.getInstance().getToken(),
                "pay_way", "2", "target_info", "friend-7");
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);
    }

    @Test
    public void purchaseWithoutOrderIdIsAPromoReward() throws Exception {
        // A purchase paid without an order id goes to /api/promoSuccess as a pre-registration
        // reward, is consumed, and adds nothing to /pay/gwallet.
        PlayCashier.pays(false);
        int from = PayKit.count("/api/promoSuccess");
        int orders = PayKit.count(GWALLET);
        buy("pre_reg_sword", false);
        assertParams(PayKit.nextOrder("/api/promoSuccess", from), "productId", "pre_reg_sword",
                "activity_type", "pre-registration");
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);
        assertEquals(orders, PayKit.count(GWALLET));
    }

    @Test
    public void pendingOrdersAreSentAgainAtEnterGameAndOnStart() throws Exception {
        // Failing verification leaves the purchase unconsumed, so it is still owned and can be
        // sent again later.
        TestSdk.server().setVerificationFails(true);
        PlayCashier.pays(true);
        int from = PayKit.count(GWALLET);
        buy("gem_100", false);
        String orderId = PayKit.nextOrder(GWALLET, from).get("orderId");
        PayKit.settle(500);
        assertEquals(1, PlayCashier.owned());

        TestSdk.server().setVerificationFails(false);
        waitOutThrottle();
        Welvaren.getInstance().enterGame(activity, "role-1", "Hero", "9");
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);
        // The same orderId must be the second /pay/gwallet request from the starting index, resent
        // by enterGame.
        assertEquals(orderId, PayKit.orders(GWALLET, from).get(1).params.get("orderId"));

        // one left from an earlier session: sent when the game comes back
        PlayCashier.own("gem_200", "GPA.old", null, null, null, false);
        waitOutThrottle();
        Welvaren.getInstance().onStart();
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);
        // The seeded order comes third, after the original send and the resend.
        assertEquals("GPA.old", PayKit.orders(GWALLET, from).get(2).params.get("orderId"));
    }

    @Test
    public void onlyPurchasesSignedWithTheGameKeyAreSent() throws Exception {
        int from = PayKit.count(GWALLET);
        // The last argument marks a purchase not signed with the game's key; it is not sent and
        // stays owned.
        PlayCashier.own("gem_100", "GPA.forged", null, null, null, true);
        waitOutThrottle();
        Welvaren.getInstance().enterGame(activity, "role-1", "Hero", "9");
        PayKit.settle(500);
        assertEquals(1, PlayCashier.owned());

        // without a key from the game nothing checks out
        PlayCashier.reset();
        // With an empty key even a paid purchase from this session stays owned and no order is
        // sent.
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        PlayCashier.pays(true);
        buy("gem_100", false);
        PayKit.settle(500);
        assertEquals(1, PlayCashier.owned());
        assertEquals(from, PayKit.count(GWALLET));
    }

    @Test
    public void recoveredOrdersTakeTheirOwnerFromThePayloadOrTheAccountIds() throws Exception {
        String token = Welvaren.getInstance().getToken();
        String oldToken = "0123456789abcdef0123456789abcdef";
        PlayCashier.own("a", "GPA.payload", null, null, "ssjj_order_payload_a_1_SSJJ_cbA_SSJJ_tokA_SSJJ_7", false);
        PlayCashier.own("b", "GPA.ids", AccountIdCodec.encode("u__555s__8"), oldToken + "cbB", null, false);
        PlayCashier.own("c", "GPA.marked", AccountIdCodec.encode("u__556s__6"), "c__cbCt__tokC", null, false);
        PlayCashier.own("d", "GPA.none", null, null, null, false);
        int from = PayKit.count(GWALLET);
        waitOutThrottle();
        Welvaren.getInstance().enterGame(activity, "role-1", "Hero", "3");
        TestSdk.idleUntil(() -> PlayCashier.owned() == 0);

        Map<String, Map<String, String>> byOrder = new HashMap<>();
        PayKit.orders(GWALLET, from).forEach(r -> byOrder.put(r.params.get("orderId"), r.params));
        assertParams(byOrder.get("GPA.payload"), "uid", null, "serverId", "7", "oauth_token", "tokA", "callback_info", "cbA");
        assertParams(byOrder.get("GPA.ids"), "uid", "555", "serverId", "8", "oauth_token", oldToken, "callback_info", "cbB");
        assertParams(byOrder.get("GPA.marked"), "uid", "556", "serverId", "6", "oauth_token", "tokC", "callback_info", "cbC");
        assertParams(byOrder.get("GPA.none"), "uid", suid, "serverId", "3", "oauth_token", token, "callback_info", null);
    }
}
