/*
 * Checks the push side of the SDK under Robolectric. The Firebase service hands a new token to
 * Welvaren, and WelvarenPushService posts its notification from a timer and cancels that timer
 * when destroyed.
 */
package com.welvaren.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.welvaren.open.Welvaren;
import com.welvaren.testing.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aNewFirebaseTokenIsReadBackThroughWelvaren() {
        // The service is created as the system would create it before onNewToken is called.
        // Welvaren then returns the same token.
        Robolectric.buildService(SsjjFireBaseService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Welvaren.getInstance().getFirebaseToken());
    }

    @Test
    public void startedPushServicePostsItsNotificationWithTheAppIcon() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(WelvarenPushService.class).create().startCommand(0, 1);
        final ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        TestSdk.idleUntil(() -> manager.size() > 0); // first post after a second, on the service's timer

        Notification posted = manager.getNotification(PushConstants.notificationId);
        assertEquals("DemoTitle", shadowOf(posted).getContentTitle().toString());
        assertEquals("DemoContent", shadowOf(posted).getContentText().toString());
        // The small icon is the application's own icon resource.
        assertEquals(app.getApplicationInfo().icon, posted.getSmallIcon().getResId());
    }

    @Test
    public void stoppedPushServiceStopsItsTimer() throws Exception {
        ServiceController<WelvarenPushService> service = Robolectric.buildService(WelvarenPushService.class).create().startCommand(0, 1);
        service.destroy();
        // The timer is private, so it is read by reflection from the destroyed service.
        Field timer = WelvarenPushService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(service.get())).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the stopped service's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
