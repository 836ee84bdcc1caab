/*
 * Checks Samsung IAP purchases made through Welvaren.purchase against the GalaxyCashier store and
 * the test server. Each test reads the outcome string a purchase answers, and the orders posted to
 * /pay/samsung. Every test starts logged in with the Samsung pay type. Each ends by destroying the
 * SDK's activity state and resetting the cashier and the server's verification switch, so owned
 * items and forced failures don't carry into the next test. A count taken before buying marks
 * where that test's own orders begin in the server's log.
 */
package com.welvaren.kr.pay.samsung;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

import java.util.Map;

/** Samsung IAP purchases through Welvaren.purchase. */
@RunWith(RobolectricTestRunner.class)
public class SamsungPurchaseTest {

    /**
     * Server path that Samsung orders are posted to; counts and order lookups are filtered by it.
     */
    private static final String SAMSUNG = "/pay/samsung";
    private Activity activity;

    @Before
    public void start() {
        activity = TestSdk.activity();
        // The Samsung path is initialised with an empty public key.
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_SAMSUNG, "");
        PayKit.login();
    }

    /** The game's activity ends. */
    @After
    public void reset() {
        Welvaren.getInstance().onDestroy();
        GalaxyCashier.reset();
        TestSdk.server().setVerificationFails(false);
    }

    /**
     * Starts a purchase and at once answers the store screen it opened. Whether that answer is a
     * payment depends on whether GalaxyCashier.pays() was called first. The returned outcome is
     * filled asynchronously, so callers await it.
     */
    private PayKit.Outcome buy(boolean gift) {
        PayKit.Outcome outcome = new PayKit.Outcome();
        Welvaren.getInstance().purchase(activity, PayKit.product("sam_gem", gift, outcome));
        GalaxyCashier.answer(GalaxyCashier.startedScreen());
        return outcome;
    }

    @Test
    public void unpaidPurchaseIsReportedCancelled() {
        int from = PayKit.count(SAMSUNG);
        assertEquals("cancel", buy(false).await());
        // Gives any late post time to arrive before checking that none was sent.
        PayKit.settle(200);
        assertEquals(from, PayKit.count(SAMSUNG));
    }

    @Test
    public void aProductWithoutAServerIdIsRefusedToItsOwnCaller() {
        PayKit.Outcome earlier = buy(false);
        assertEquals("cancel", earlier.await());
        PayKit.Outcome outcome = new PayKit.Outcome();
        SsjjProduct product = PayKit.product("sam_gem", false, outcome);
        // An empty server id is refused to this product's own outcome; the earlier purchase's
        // outcome must not get a second answer.
        product.setServerID("");
        Welvaren.getInstance().purchase(activity, product);
        assertEquals("failure:传入支付参数错误...", outcome.await());
        assertEquals(1, earlier.answers.size());
    }

    @Test
    public void paidGiftIsPostedConsumedAndReported() {
        GalaxyCashier.pays();
        int from = PayKit.count(SAMSUNG);
        assertEquals("success", buy(true).await());
        // Consumption follows the success answer, so the test waits for the store to report
        // nothing owned.
        TestSdk.idleUntil(() -> GalaxyCashier.owned() == 0);

        Map<String, String> order = PayKit.orders(SAMSUNG, from).get(0).params;
        assertTrue(order.get("receipt_data").startsWith("PUR"));
        assertTrue(order.get("transaction_id").startsWith("PAY"));
        // The gift flag and target user from PayKit.product show up as pay_way "2" and
        // target_info.
        assertParams(order, "product_id", "sam_gem", "callback_info", "cb-1", "serverId", "9", "role_id", "role-1",
                "oauth_token", Welvaren.getInstance().getToken(), "pay_way", "2", "target_info", "friend-7");
    }

    @Test
    public void ownedItemsThatTheServerDidNotTakeArePostedAgainOnTheNextTry() {
        GalaxyCashier.pays();
        TestSdk.server().setVerificationFails(true);
        int from = PayKit.count(SAMSUNG);
        // With verification failing, the server's code is answered and the item stays owned,
        // unconsumed.
        assertEquals("failure:code:1", buy(false).await());
        assertEquals(1, GalaxyCashier.owned());

        // buying it again: the store answers -1002 (still owned), and the owned items are swept
        TestSdk.server().setVerificationFails(false);
        PayKit.Outcome again = buy(false);
        assertEquals("failure:The item is owned and not consumed yet", again.await());
        TestSdk.idleUntil(() -> GalaxyCashier.owned() == 0);
        // Both posts carry the same receipt, so the sweep resent the original purchase rather than
        // a new one.
        assertEquals(PayKit.orders(SAMSUNG, from).get(0).params.get("receipt_data"),
                PayKit.orders(SAMSUNG, from).get(1).params.get("receipt_data"));
        // The sweep's later success doesn't reach the second purchase's listener; it is answered
        // only once.
        assertEquals(1, again.answers.size());
    }
}
