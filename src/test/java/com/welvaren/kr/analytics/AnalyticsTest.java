/*
 * Checks which analytics events the SDK sends to AppsFlyer, Facebook app events and Firebase
 * Analytics, by reading the static event lists those classes keep. The lists outlive a test, so
 * clearEvents empties them before each test, and some tests clear them again partway through to
 * count only the calls that follow. names pulls the event names out in order, so each assertion
 * compares an exact ordered list. The tests cover launch and install tracking with the
 * application, remote-config result events, retention days counted from install and from a role's
 * first login, and level events driven by the manifest's level setting.
 */
package com.welvaren.kr.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvaren.open.KrSdkApplication;
import com.welvaren.open.Welvaren;
import com.welvaren.testing.TestSdk;
import com.welvaren.util.prefs.PrefsWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void clearEvents() {
        AppsFlyerLib.TRACKED_EVENTS.clear();
        AppEventsLogger.LOGGED_EVENTS.clear();
        FirebaseAnalytics.LOGGED_EVENTS.clear();
    }

    /**
     * Copies the keys in order while holding the list's own monitor, so the loop doesn't
     * interleave with any writer that locks the same list.
     */
    static List<String> names(List<? extends Map.Entry<String, ?>> events) {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (Map.Entry<String, ?> e : events) names.add(e.getKey());
        }
        return names;
    }

    static List<String> af() {
        return names(AppsFlyerLib.TRACKED_EVENTS);
    }

    static List<String> fb() {
        return names(AppEventsLogger.LOGGED_EVENTS);
    }

    static List<String> firebase() {
        return names(FirebaseAnalytics.LOGGED_EVENTS);
    }

    @Test
    public void appsFlyerStartsWithTheApplicationAndSendsLaunchAndInstallOnce() throws Exception {
        // Launch goes out once per process, and the test process outlives a test: start afresh.
        Field launchTracked = AppsFlyerTracker.class.getDeclaredField("launchTracked");
        launchTracked.setAccessible(true);
        // launchTracked is static, so it survives between tests. Setting it back to false lets
        // this test see Launch again.
        launchTracked.setBoolean(null, false);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KrSdkApplication);

        shadowOf(Looper.getMainLooper()).idle(); // the conversion answer to the start of this test's app
        // Calling onCreate a second time within one process stands for another start of the same
        // installation. The list below still holds each event only once.
        app.onCreate(); // a second start in the same process and installation
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(180, AppsFlyerLib.getInstance().getMinTimeBetweenSessions());
        // Robolectric reports no install time, so the install is logged as "Installation".
        assertEquals(asList("Launch", "own_Install", "Installation"), af());
    }

    @Test
    public void remoteConfigKeysThatAreTrueSendResultEvents() {
        java.util.HashMap<String, Object> config = new java.util.HashMap<>();
        config.put("pay_7d", true);
        config.put("churn_3d", false);
        // Only the keys set to true should produce a "<key>_result" event: pay_7d does, churn_3d
        // doesn't.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);

        // The asserts follow with no idle, so the result events are logged during init itself.
        TestSdk.init(TestSdk.activity(), Welvaren.payType.TYPE_PAY_GOOGLE, "");

        assertTrue(firebase().contains("pay_7d_result"));
        assertFalse(firebase().contains("churn_3d_result"));
    }

    @Test
    public void retentionEventsGoOutOnceOnDaysOneThreeAndSeven() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // AppsFlyer started with the app
        // Drops the events from the application's start, so only the preserve events below are
        // counted.
        clearEvents();
        long now = System.currentTimeMillis();

        // days since install
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int day : new int[] {1, 1, 2, 3, 7, 8}) {
            // The extra hour puts each install time past a whole-day boundary. Tracing the loop:
            // day 1 twice gives preserve_1 only once, days 2 and 8 give nothing, and days 3 and 7
            // give their own events.
            info.firstInstallTime = now - day * DAY - 3600000L;
            EventLogger.getInstance().logPreserve(app);
        }
        assertEquals(asList("preserve_1", "preserve_3", "preserve_7"), af());

        // days since the role's first login
        clearEvents();
        // Stores role r3's first-login time, 3 days and an hour ago, in the prefs that roleLogin
        // reads.
        PrefsWriter.putLong(app, "sp_third_log", "sp_first_log_time_r3", now - 3 * DAY - 3600000L);
        Welvaren.getInstance().roleLogin(app, "r3", "Hero");
        Welvaren.getInstance().roleLogin(app, "r3", "Hero");
        Welvaren.getInstance().roleLogin(app, "fresh", "New");
        // Every roleLogin sends "Login role". Only r3's first login adds 3D_retained, and "fresh"
        // has no stored time, so it gets no retention event.
        assertEquals(asList("Login role", "3D_retained", "Login role", "Login role"), af());
    }

    @Test
    public void levelEventsGoOutForTheManifestsLevelsOrAllWithUk() {
        Activity activity = TestSdk.activity();
        Application app = RuntimeEnvironment.getApplication();
        android.os.Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String levels = metaData.getString("com.welvaren.level.log");
        // With "uk" every level is logged, so level 25 reaches both AppsFlyer and Facebook.
        metaData.putString("com.welvaren.level.log", "uk");
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        clearEvents();
        Welvaren.getInstance().roleLevelLog("25", "r1", "Hero", "user1", "uid1", "s1");
        assertEquals(asList("achieve_level25"), af());
        assertEquals(asList("achieve_level25"), fb());

        metaData.putString("com.welvaren.level.log", levels); // the manifest's "10-20-30"
        // The level setting is read again at init, so the restored manifest value takes effect
        // only after this call.
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        clearEvents();
        for (String level : new String[] {"9", "10", "25", "30"}) {
            Welvaren.getInstance().roleLevelLog(level, "r1", "Hero", "user1", "uid1", "s1");
        }
        // Against "10-20-30", levels 9 and 25 match nothing, while 10 and 30 each send their
        // event.
        assertEquals(asList("achieve_level10", "achieve_level30"), af());
    }
}
