/*
 * Runs as a started service that posts a local notification on a Timer thread. The first post
 * comes one second after the first start command, then one follows every minute. Title and content
 * come from a JSON payload that onCreate fills with demo text. Every post uses the same
 * notification id, so each one replaces the last. onDestroy cancels the timer, which ends the
 * posts.
 */
package com.welvaren.pushservice;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * define my self push service by Android.
 */
public class WelvarenPushService extends Service {

    /**
     * Runs on the Timer's background thread and calls the outer service's showNotification with
     * the payload it was given.
     */
    private class PushTask extends TimerTask {

        JSONObject payload;

        PushTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            showNotification(payload);
        }
    }

    private Context appContext;
    private JSONObject payload = new JSONObject();
    private Timer timer = new Timer();
    private PushTask task;
    /**
     * The repeat interval in milliseconds: 60000 ms is one minute.
     */
    private final int period = 60000;

    public WelvarenPushService() {
    }

    /**
     * Both getString calls share one try block. If the title key is missing, the content is not
     * set either, and the notification is still posted.
     */
    private void showNotification(JSONObject payload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        // Without a small icon notify throws for apps targeting API 23 and later.
        builder.setSmallIcon(appContext.getApplicationInfo().icon);
        try {
            builder.setContentTitle(payload.getString(PushConstants.titleKey));
            builder.setContentText(payload.getString(PushConstants.contentKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each post replace the previous notification instead of adding a new
        // one.
        nm.notify(PushConstants.notificationId, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(PushConstants.tag, "PushService onBind");
        return null;
    }

    @Override
    public void onCreate () {
        // showNotification depends on appContext. The system calls onCreate before onStartCommand,
        // so the field is set before the task is scheduled.
        appContext = getApplicationContext();

        try {
            payload.put(PushConstants.titleKey, "DemoTitle");
            payload.put(PushConstants.contentKey, "DemoContent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(PushConstants.tag, "PushService onCreate");
    }

    @Override
    public void onDestroy () {
        Log.d(PushConstants.tag, "PushService onDestroy");
        // After cancel, this Timer cannot take new tasks; a recreated service builds a new
        // instance with a new Timer.
        timer.cancel();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d(PushConstants.tag, "PushService onStartCommand");

        // run timer task, once: a later start keeps the task already running
        if (task == null) {
            task = new PushTask(payload);
            // The task first runs after 1000 ms, then repeats every period.
            timer.schedule(task, 1000, period);
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}
