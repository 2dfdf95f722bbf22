/*
 * Receives Firebase Cloud Messaging messages and hands each one unchanged to the base service's
 * handler.
 */
package com.ixrator.funklips;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
