/*
 * Receives Firebase Cloud Messaging callbacks in a FirebaseMessagingService. Start and stop are
 * logged, and incoming messages are ignored. Each registration token the library issues is handed
 * to SdkSession through setCustomCallback.
 */
package com.welvaren.pushservice;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;

/**
 * 实现FireBase的推送接口，然后将注册好的token交给SdkSession
 *
 */
public class SsjjFireBaseService extends FirebaseMessagingService {
    private static int counter = 0;

    // 日志标签
    private static final String LOG_TAG = "SsjjFireBaseService";

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLog.logInfoWithTag(LOG_TAG, "启动服务:" + LOG_TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkLog.logInfoWithTag(LOG_TAG, "SsjjFireBaseService Destroy");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SdkLog.logInfoWithTag(LOG_TAG, "生成FirebaseToken为:" + token);
        // onNewToken runs each time the library generates a token, so the session gets the newest
        // one.
        SdkSession.getInstance().setCustomCallback(token);
    }
}
