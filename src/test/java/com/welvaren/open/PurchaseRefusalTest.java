/*
 * Checks purchases refused up front: no login, a gift without a target user, and a missing Google
 * product. The Samsung pay type with a public key is set up before each test. assertRefused
 * settles pending work first, then reads the latest toast, any started activity and the outcome's
 * answers.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchases Welvaren refuses before any store is asked: each ends with a toast, no store screen and no callback. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRefusalTest {

    private Activity activity;

    @Before
    public void start() {
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_SAMSUNG, PayKit.publicKey());
    }

    private void assertRefused(String toast, PayKit.Outcome outcome) {
        // Lets any asynchronous step run, so a late store screen or callback would be caught.
        PayKit.settle(300);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Peeks at the application, so an activity started from any context is caught.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(outcome.answers.isEmpty());
    }

    @Test
    public void purchaseWithoutLoginIsRefused() {
        String token = Welvaren.getInstance().getToken();
        Welvaren.setAccessToken("", "0"); // no login in this game start
        PayKit.Outcome outcome = new PayKit.Outcome();
        Welvaren.getInstance().purchase(activity, PayKit.product("sam_gem", false, outcome));
        // The real token is restored straight after the call, before asserting.
        Welvaren.setAccessToken(token, "0");
        assertRefused("未登陆成功,不能支付，请调用登陆接口", outcome);
    }

    @Test
    public void giftWithoutTargetUserIsRefusedByEveryStore() {
        PayKit.login();
        PayKit.Outcome outcome = new PayKit.Outcome();
        SsjjProduct gift = PayKit.product("sam_gem", false, outcome);
        // A gift with no target user is refused on both the Samsung and the Google paths.
        gift.setGift(true);
        Welvaren.getInstance().purchase(activity, gift);
        assertRefused("未填写targetUserId.", outcome);

        // Clears toasts so the second check can only see the Google path's own toast.
        ShadowToast.reset();
        Welvaren.getInstance().purchaseByGoogleWallet(activity, gift);
        assertRefused("未填写targetUserId.", outcome);
    }

    @Test
    public void googlePurchaseWithoutProductIsRefused() {
        Welvaren.getInstance().purchaseByGoogleWallet(activity, null);
        // A null product has no outcome of its own, so a fresh empty one stands in for the
        // no-callback check.
        assertRefused("支付参数为空", new PayKit.Outcome());
    }
}
