// Stand-in for com.google.firebase:firebase-messaging 17.x FirebaseMessagingService (not served).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * This stub never calls onMessageReceived; the Firebase service calls it to deliver incoming
     * messages.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
