/*
 * Tests old-style T store purchases end to end, with the game's buy call, the cashier screen and
 * the server verification all in the loop. The steps are set up, buy, answer the cashier screen,
 * then check the outcome and the orders on the "/pay/tstore" path. Because that request count only
 * grows, each test records it before buying and measures from there. Resetting the static
 * TStorePayment instance stands in for a restart, which is how the resend-after-restart test gets
 * a fresh TStorePayment.
 */
package com.welvaren.tstore;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.skplanet.dodo.TStoreCashier;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Old T store purchases (SsjjProduct.isUseNewWay false) through Welvaren.purchase and the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest {

    /**
     * Server path of the verification requests; every count and order lookup in this class is
     * taken on it.
     */
    private static final String TSTORE = "/pay/tstore";
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = TestSdk.activity();
        // The T store pay type must be set at init, or purchases would not go through the T store
        // plug-in.
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_TSTORE, "");
        PayKit.login();
        // Each test starts with no TStorePayment built, so one test's saved state cannot leak into
        // the next.
        newProcess();
    }

    @After
    public void reset() {
        // Puts the cashier and the server's verification switch back, so a pays() or a failing
        // server set by one test is not left on for the next.
        TStoreCashier.reset();
        TestSdk.server().setVerificationFails(false);
    }

    /** The game starts again in a new process: TStorePayment is built anew on its first use. */
    private static void newProcess() throws Exception {
        // The field name must match TStorePayment's static field exactly; if that field is
        // renamed, this throws NoSuchFieldException and every test fails in setUp.
        Field instance = TStorePayment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Buys one gift or plain product the old way and answers the cashier screen, paying only if
     * pays() was called first; the returned Outcome is awaited by the caller.
     */
    private PayKit.Outcome buy(boolean gift) {
        PayKit.Outcome outcome = new PayKit.Outcome();
        SsjjProduct p = PayKit.product("0910000001", gift, outcome);
        p.setUseNewWay(false);
        p.setMarketAppID("oa00700001");
        p.setAdminItemID("admin_gem");
        Welvaren.getInstance().purchase(activity, p);
        TStoreCashier.answerScreen(activity);
        return outcome;
    }

    @Test
    public void unpaidPurchaseIsReportedCancelled() {
        int from = PayKit.count(TSTORE);
        // Unpaid: the outcome is the localized cancel message, and the unchanged count shows that
        // no verification request was sent.
        assertEquals("failure:" + LangHelper.getString("ts_fail_cancel"), buy(false).await());
        assertEquals(from, PayKit.count(TSTORE));
    }

    @Test
    public void paidGiftIsVerifiedAndReported() {
        TStoreCashier.pays();
        int from = PayKit.count(TSTORE);
        assertEquals("success", buy(true).await());

        // Takes the first request sent after this purchase began.
        Map<String, String> order = PayKit.orders(TSTORE, from).get(0).params;
        assertTrue(order.get("txid").startsWith("TX"));
        assertTrue(order.get("signdata").startsWith("receipt-"));
        // The app id is expected upper-cased from "oa00700001", set in buy(); target_info comes
        // with the gift product.
        assertParams(order, "product_id", "admin_gem", "appId", "OA00700001", "serverId", "9", "callback_info", "cb-1",
                "oauth_token", Welvaren.getInstance().getToken(), "pay_way", "2", "target_info", "friend-7");
    }

    @Test
    public void verificationIsTriedAgainAfterAFailure() {
        TStoreCashier.pays();
        TestSdk.server().setVerificationFails(true);
        int from = PayKit.count(TSTORE);
        PayKit.Outcome outcome = buy(false);
        // Waits until the failed first try has reached the server, and only then lets verification
        // succeed.
        TestSdk.idleUntil(() -> PayKit.count(TSTORE) > from);
        TestSdk.server().setVerificationFails(false);

        assertEquals("success", outcome.await());
        // Two requests in all: from+1 is the failed try and from+2 the retry that succeeded.
        assertEquals(from + 2, PayKit.count(TSTORE));
    }

    @Test
    public void orderThatFailedVerificationIsSentAgainOnTheNextStart() throws Exception {
        TStoreCashier.pays();
        TestSdk.server().setVerificationFails(true);
        int from = PayKit.count(TSTORE);
        // With the server failing throughout, the purchase fails after three tries (checked
        // below).
        assertEquals("failure:server's requests is failed !", buy(false).await());
        List<StandInServer.Request> tries = PayKit.orders(TSTORE, from);
        assertEquals(3, tries.size());

        TestSdk.server().setVerificationFails(false);
        TStoreCashier.reset();
        // Restart with the cashier reset: this buy is unpaid, yet starting up resends the saved
        // order.
        newProcess();
        buy(false).await();
        // Requests from..from+2 were the three tries, so the resend is the request at index
        // from+3, and it must carry the first try's exact params.
        Map<String, String> resent = PayKit.nextOrder(TSTORE, from + 3);
        assertEquals(tries.get(0).params, resent);
        // Waits until the saved order log has been emptied, so the next start finds nothing left
        // to resend.
        TestSdk.idleUntil(() -> "".equals(activity.getSharedPreferences("tstore_info_log", Context.MODE_PRIVATE)
                .getString("orderlog", null)));

        // sent once: the next start has nothing left to send
        newProcess();
        buy(false).await();
        // Gives any stray resend time to reach the server before counting.
        PayKit.settle(300);
        // Still from+4: three tries plus one resend, and nothing was sent by the second restart.
        assertEquals(from + 4, PayKit.count(TSTORE));
    }
}
