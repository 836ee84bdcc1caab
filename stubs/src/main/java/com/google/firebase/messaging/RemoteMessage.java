// Stand-in for the Firebase class com.google.firebase.messaging.RemoteMessage, written for this
// project: the type of a push message handed to FirebaseMessagingService (no messages arrive here).
package com.google.firebase.messaging;

public final class RemoteMessage {
}
