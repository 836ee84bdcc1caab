package com.welvaren.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

    private final StandInServer server = TestSdk.server();

    /** The data of the first request at path, after the first {@code skip}, whose key has the value. */
    private JSONObject data(String path, int skip, String key, String value) throws Exception {
        List<StandInServer.Request> list = server.requests(path);
        for (StandInServer.Request r : list.subList(skip, list.size())) {
            JSONObject data = new JSONObject(r.params.get("data"));
            if (value.equals(data.optString(key))) return data;
        }
        throw new AssertionError("no " + path + " with " + key + "=" + value);
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, hash));
    }

    private static boolean clockRunning(Field clock) {
        try {
            return clock.get(null) != null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private Activity start() {
        Activity activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        return activity;
    }

    @Test
    public void gameEventsReachTheDataLogServer() throws Exception {
        start();
        String[] paths = {"/activity_open.php", "/activity_before_login.php", "/user_create_role.php", "/role_level.php",
                "/user_server_login.php", "/ads.php"};
        final int[] seen = new int[paths.length];
        for (int i = 0; i < paths.length; i++) seen[i] = server.requests(paths[i]).size();
        String user = "player" + System.nanoTime();
        Welvaren w = Welvaren.getInstance();

        // The payloads built on the sending threads share one JSON object: keep them apart.
        Thread.sleep(150);
        w.activityOpenLog();
        Thread.sleep(150);
        w.activityBeforeLoginLog();
        w.createRoleLog("Hero", "r1", user, "uid1", "s1");
        w.roleLevelLog("12", "r1", "Hero", user, "uid1", "s1");
        Thread.sleep(150);
        w.loginServerLog("12", "uid1", user, "s1");
        w.reportAdvEvent("adc1", "adid1", "show");
        w.reportAdvEvent("unity", "place1", "click", "", "pos1");

        // Every event goes out after 5 s. (The login also starts the online timers, whose first
        // upload would come 7 + 5 s later: too slow to wait for here.)
        TestSdk.idleUntil(() -> {
            for (int i = 0; i < paths.length; i++) {
                if (server.requests(paths[i]).size() <= seen[i] + (i == 5 ? 1 : 0)) return false;
            }
            return true;
        });
        JSONObject role = data("/user_create_role.php", seen[2], "username", user);
        assertEquals("Hero", role.getString("roleName"));
        assertEquals("uid1", role.getString("uid"));
        assertEquals("s1", role.getString("serverId"));
        assertEquals("12", data("/role_level.php", seen[3], "username", user).getString("roleLevel"));
        assertEquals("12", data("/user_server_login.php", seen[4], "username", user).getString("roleLevel"));
        assertEquals("show", data("/ads.php", seen[5], "adcid", "adc1").getString("adlogtype"));
        JSONObject shown = data("/ads.php", seen[5], "adcid", "unity");
        assertEquals("pos1", shown.getString("position"));
        assertFalse(shown.has("request_time"));
    }

    @Test
    public void eachLogIsSignedAndCarriesTheDeviceAndGame() throws Exception {
        final int ads = server.requests("/ads.php").size();
        final int roles = server.requests("/user_create_role.php").size();
        Activity activity = start();
        final Field clock = DataLogManager.class.getDeclaredField("serverTimeTimer");
        clock.setAccessible(true);
        TestSdk.idleUntil(() -> clockRunning(clock)); // the answer of this start's init_info is in
        Welvaren.getInstance().onDestroy(); // stops the data log's clock: the next start asks for the time
        // a new process: the next start makes the data log again, with its advertising id
        Field instance = DataLogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String started = TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        TestSdk.idleUntil(() -> clockRunning(clock)); // events carry the time of the new data log's clock
        Welvaren.getInstance().reportAdvEvent("adc1", "adid1", "show");
        Welvaren.getInstance().createRoleLog("Hero", "r1", "user1", "uid1", "s1");
        TestSdk.idleUntil(() -> server.requests("/user_create_role.php").size() > roles
                && server.requests("/ads.php").size() > ads);

        // init_info signs the time alone, the events their data and time
        List<StandInServer.Request> infos = server.requests("/init_info.php");
        StandInServer.Request first = infos.get(infos.size() - 1);
        assertEquals(md5(first.params.get("time") + "YOUR_SIGN_KEY"), first.params.get("flag"));
        StandInServer.Request sent = server.requests("/user_create_role.php").get(roles);
        assertEquals(md5(sent.params.get("data") + sent.params.get("time") + "YOUR_SIGN_KEY"), sent.params.get("flag"));

        JSONObject data = new JSONObject(sent.params.get("data"));
        assertEquals(TestSdk.CLIENT_ID, data.getString("gameId"));
        assertEquals("1", data.getString("platformId"));
        assertEquals("channel_113", data.getString("channelId"));
        assertEquals("android", data.getString("os"));
        // the device id of this start
        assertFalse(data.getString("did").isEmpty());
        assertEquals(new JSONObject(started.substring(2)).getString(Welvaren.SSJJ_GAID), data.getString("advertising_id"));
        long eventTime = Long.parseLong(data.getString("eventTime"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - eventTime) < 60);
        // the ad fields went into a copy only
        assertEquals("show", data("/ads.php", ads, "adid", "adid1").getString("adlogtype"));
        assertFalse(data.has("adid"));
    }

    @Test
    public void serverInfoWithoutAnAnswerFallsBackToTheDeviceClock() throws Exception {
        server.setServerInfoDown(true);
        try {
            Activity activity = start();
            Welvaren.getInstance().onDestroy(); // stops the data log's clock: the next start asks again
            TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
            Thread.sleep(500); // the failed init_info of that start has been handled
            int asked = server.requests("/init_info.php").size();
            // The clock runs on the device's time, so the next start does not ask again.
            TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
            Thread.sleep(500);
            assertEquals(asked, server.requests("/init_info.php").size());
            assertNotEquals(0, asked);
        } finally {
            server.setServerInfoDown(false);
        }
    }

    @Test
    public void twoStartsBeforeTheTimeAnswersKeepOneClockTicking() throws Exception {
        Activity activity = start();
        final Field clock = DataLogManager.class.getDeclaredField("serverTimeTimer");
        clock.setAccessible(true);
        TestSdk.idleUntil(() -> clockRunning(clock));
        final DataLogManager log = DataLogManager.getInstance(activity, TestSdk.CLIENT_ID, "1");
        log.release();
        final int asked = server.requests("/init_info.php").size();
        DataLogManager.getInstance(activity, TestSdk.CLIENT_ID, "1");
        DataLogManager.getInstance(activity, TestSdk.CLIENT_ID, "1");
        TestSdk.idleUntil(() -> clockRunning(clock) && server.requests("/init_info.php").size() >= asked + 2);

        final Field elapsed = DataLogManager.class.getDeclaredField("elapsedSeconds");
        elapsed.setAccessible(true);
        long answered = elapsed.getLong(log);
        TestSdk.idleUntil(() -> seconds(elapsed, log) > answered); // both answers are in by the first tick
        long from = System.currentTimeMillis();
        long first = elapsed.getLong(log);
        TestSdk.idleUntil(() -> seconds(elapsed, log) >= first + 3);
        // one clock ticks once a second: three ticks take three seconds, not two or fewer
        assertTrue(System.currentTimeMillis() - from >= 2500);
    }

    private static long seconds(Field seconds, DataLogManager log) {
        try {
            return seconds.getLong(log);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
