package com.welvaren.kr.pay.google;

import static com.welvaren.testing.PayKit.assertParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.PlayStoreCashier;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.testing.PayKit;
import com.welvaren.testing.TestSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * The in-app billing (v3) path, which GooglePayManager takes when the Billing library is not on
 * the class path. Here it is, so the test drives GoogleWalletPay as GooglePayManager would.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleWalletPayTest {

    @After
    public void reset() {
        PlayStoreCashier.reset();
        TestSdk.server().setVerificationFails(false);
    }

    /** Buys: the purchase screen the buy intent opens answers, and its result is handed back as the activity relays it. */
    private static void buyAndAnswer(Activity activity, GoogleWalletPay pay, SsjjProduct product) {
        ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        pay.pay(activity, product);
        TestSdk.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, buy).create().get();
        assertTrue(pay.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
    }

    @Test
    public void purchaseIsSentAndConsumedAndPendingOnesAreSentAgainAtSetup() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, PayKit.publicKey());
        PayKit.login();
        PlayStoreCashier.installService();
        GoogleWalletPay pay = new GoogleWalletPay();
        pay.init(activity);
        SsjjProduct product = PayKit.product("gem_100", false, null);
        int from = PayKit.count("/pay/gwallet");

        // unpaid: the user leaves the purchase screen, nothing is sent
        buyAndAnswer(activity, pay, product);
        PayKit.settle(300);
        assertEquals(from, PayKit.count("/pay/gwallet"));

        // paid, but the server can't take the order now: the purchase stays owned
        TestSdk.server().setVerificationFails(true);
        PlayStoreCashier.pays();
        buyAndAnswer(activity, pay, product);
        Map<String, String> order = PayKit.nextOrder("/pay/gwallet", from);
        assertParams(order, "productId", "gem_100", "serverId", "9", "callback_info", "cb-1",
                "oauth_token", Welvaren.getInstance().getToken());
        PayKit.settle(500);
        assertEquals(1, PlayStoreCashier.owned());

        // the next setup sends it again and consumes it
        TestSdk.server().setVerificationFails(false);
        Thread.sleep(4100);
        pay.setup(activity, PayKit.publicKey());
        TestSdk.idleUntil(() -> PlayStoreCashier.owned() == 0);
        assertEquals(order.get("orderId"), PayKit.orders("/pay/gwallet", from).get(1).params.get("orderId"));
    }
}
