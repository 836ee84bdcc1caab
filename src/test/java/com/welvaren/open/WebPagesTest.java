/*
 * Checks the SDK's web surfaces: the full banner shown only when the server says so, the event
 * page with its close listener, the cafe dialog that dims the game, the browser cafe link, the
 * strategy WebViewActivity with its close link, and JsBridge argument typing. Each test starts
 * with INTERNET granted and the SDK initialised for Google pay. Dialog pages are inspected through
 * the first WebView in their decor view.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvaren.kr.login.core.ui.view.WebViewActivity;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.util.widget.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSdk.server();
        activity = TestSdk.activity();
        // a normal permission, granted at install on a device
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
    }

    /**
     * Finds the first WebView in the dialog's view tree and returns the URL it last loaded.
     */
    static String pageUrl(Dialog page) {
        return shadowOf(TestSdk.find(page.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
    }

    @Test
    public void fullBannerShowsOnlyWhenTheServerSaysSo() {
        server.setNewsShown(false);
        int asked = server.requests("/event/getNewsStatus").size();
        Welvaren.getInstance().showActivityFullBanner(activity);
        // Waits for the status request, then idles another 500 ms, so a banner that wrongly
        // appears has time to show.
        TestSdk.idleUntil(() -> server.requests("/event/getNewsStatus").size() > asked);
        long until = System.currentTimeMillis() + 500;
        TestSdk.idleUntil(() -> System.currentTimeMillis() > until);
        assertNull(ShadowDialog.getLatestDialog());

        server.setNewsShown(true);
        Welvaren.getInstance().showActivityFullBanner(activity);
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        // The banner's title text is "Notice".
        assertNotNull(TestSdk.find(banner.getWindow().getDecorView(), TextView.class, "Notice"));
        String url = pageUrl(banner);
        // The banner URL carries the client id in its query.
        assertTrue(url, url.startsWith(server.getUrl() + "/event/full_banner?"));
        assertTrue(url, url.contains("client_id=" + TestSdk.CLIENT_ID));
    }

    @Test
    public void eventPageShowsTheNewsAndClosesWithItsButton() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        // The close listener counts calls, so a doubled or missing close is caught.
        Welvaren.getInstance().setCloseListener(closed::incrementAndGet);
        Welvaren.getInstance().showEventPage(activity);

        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertNotNull(TestSdk.find(page.getWindow().getDecorView(), TextView.class, "Event"));
        String url = pageUrl(page);
        assertTrue(url, url.startsWith(server.getUrl() + "/event/news?"));
        // The redirect URI is sent URL-encoded in UTF-8.
        assertTrue(url, url.contains("redirect_uri=" + URLEncoder.encode(server.getUrl() + "/callback/", "UTF-8")));

        // the title bar's first button closes the page
        TestSdk.find(page.getWindow().getDecorView(), Button.class, null).performClick();
        TestSdk.idleUntil(() -> !page.isShowing());
        assertEquals(1, closed.get());
    }

    @Test
    public void cafePageDimsTheGameUntilClosed() {
        Welvaren.getInstance().showCafePage(activity, "https://cafe.example/game");

        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertNotNull(TestSdk.find(page.getWindow().getDecorView(), TextView.class, "Cafe"));
        assertEquals("https://cafe.example/game", pageUrl(page));
        // While the cafe page is up, the game window's alpha is 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().alpha, 0.001f);

        TestSdk.find(page.getWindow().getDecorView(), ImageButton.class, null).performClick();
        TestSdk.idleUntil(() -> !page.isShowing());
        // Closing the page restores the alpha to 1.
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001f);
    }

    @Test
    public void gameCafeOpensInTheBrowserWhenOneAnswers() {
        String url = "https://cafe.example/game";
        Welvaren.getInstance().openGameCafe(activity, url);
        // With nothing resolving a VIEW of the URL, openGameCafe starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an answer for the VIEW intent, so a browser now resolves.
        TestSdk.answer(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Welvaren.getInstance().openGameCafe(activity, url);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void gameStrategyOpensTheGivenPageInWebViewActivityUntilItsCloseLink() {
        // An empty URL starts no activity.
        Welvaren.getInstance().openGameStrategy(activity, "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Welvaren.getInstance().openGameStrategy(activity, "https://guide.example/strategy");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through its lifecycle, so its WebView has loaded the page.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView web = TestSdk.find(page.getWindow().getDecorView(), WebView.class, null);
        assertEquals("https://guide.example/strategy", shadowOf(web).getLastLoadedUrl());

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://guide.example/next"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "welvaren://close"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void scriptBridgeCallsKeepTheirBooleanAndNumberArguments() {
        final List<Class<?>> types = new ArrayList<>();
        // The message is an "ED_WEBVIEW:" prefix followed by JSON naming the object, the function
        // and an args array.
        assertTrue(JsBridge.dispatch("ED_WEBVIEW:{\"obj\":\"game\",\"func\":\"set\",\"args\":[true,1.5,3,\"a\"]}",
                new JsBridge.JsCallback() {
                    @Override
                    public boolean invoke(String obj, String func, Class<?>[] paramTypes, Object[] args) {
                        types.addAll(Arrays.asList(paramTypes));
                        return true;
                    }

                    @Override
                    public void onError(String message) {
                    }
                }));
        // Each JSON argument keeps its type: true is Boolean, 1.5 is Double, 3 is Integer, "a" is
        // String.
        assertEquals(Arrays.asList(Boolean.class, Double.class, Integer.class, String.class), types);
    }
}
