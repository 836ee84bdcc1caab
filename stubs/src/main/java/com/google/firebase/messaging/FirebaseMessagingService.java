// Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessagingService, written for
// this project: a plain Service base with the two hooks Firebase calls (a new token, a message); no
// connection to Firebase Cloud Messaging is made, so neither is called by the stand-in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
