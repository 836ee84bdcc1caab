/*
 * Checks Welvaren.storePraiseGuide, which opens the game's store page for the current pay type. It
 * reports "code:message" through its callback: code 0 with the opened URL, or -1 when there is
 * nothing to open. Each guide call re-initialises the SDK with the given pay type and passes only
 * a One Store URL in the map.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreGuideTest {

    /**
     * The app package the store pages are built from.
     */
    private static final String PKG = "com.welvaren.sdk.kr.demo";
    private Activity activity;
    /**
     * Filled by the guide's callback. It is reset before each guide, so a guide that never answers
     * leaves it null.
     */
    private String answer;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
    }

    /** Starts the guide as a game paying through pay does; answers the page it opened, or null. */
    private String guide(Welvaren.payType pay, String oneStoreUrl) {
        TestSdk.init(activity, pay, "");
        Map<Welvaren.payType, String> urls = new HashMap<>();
        urls.put(Welvaren.payType.TYPE_PAY_TSTORE, oneStoreUrl);
        answer = null;
        Welvaren.getInstance().storePraiseGuide(activity, urls, (code, msg) -> answer = code + ":" + msg);
        // A null page means the guide started nothing.
        Intent page = shadowOf(activity).getNextStartedActivity();
        return page == null ? null : page.getDataString();
    }

    @Test
    public void googleGuideOpensTheGamesPlayPage() {
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, guide(Welvaren.payType.TYPE_PAY_GOOGLE, null));
        // The callback answers 0 with the same URL it opened.
        assertEquals("0:https://play.google.com/store/apps/details?id=" + PKG, answer);
    }

    @Test
    public void theStoreFollowsThePayType() {
        TestSdk.answer(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PKG)));
        assertEquals("market://details?id=" + PKG, guide(Welvaren.payType.TYPE_PAY_GOOGLE, "https://onesto.re/0000000001"));

        assertEquals("https://onesto.re/0000000001", guide(Welvaren.payType.TYPE_PAY_TSTORE, "https://onesto.re/0000000001"));
        assertEquals("0:https://onesto.re/0000000001", answer);
        // An empty One Store URL opens nothing and answers code -1.
        assertNull(guide(Welvaren.payType.TYPE_PAY_TSTORE, ""));
        assertEquals(-1, Integer.parseInt(answer.split(":")[0]));

        // The Samsung path uses the samsungapps ProductDetail link with the package name.
        assertEquals("samsungapps://ProductDetail/" + PKG, guide(Welvaren.payType.TYPE_PAY_SAMSUNG, null));
        assertEquals('0', answer.charAt(0));
    }
}
