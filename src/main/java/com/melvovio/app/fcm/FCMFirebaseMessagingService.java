/*
 * Receives incoming Firebase Cloud Messaging push messages and hands their data payload to
 * PushUtil.handleNotification as extras of a plain Intent, using the application context from
 * TCApplication.
 */
package com.melvovio.app.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.PushUtil;

import java.util.Map;
import java.util.Set;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * This Method is called when a new incoming push-message arrives.
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        this.forwardToApp(message);

    }

    private void forwardToApp(RemoteMessage msg) {
        // Messages without a data map are dropped silently; only the key/value data payload is
        // forwarded, not any notification part of the message.
        if (msg != null && msg.getData() != null) {
            Map<String,String> data = msg.getData();
            Set<String> keys = data.keySet();

            if (keys != null) {
                Intent intent = new Intent();
                // Each data entry becomes a String extra under the same key, e.g. a payload {type:
                // chat} gives an extra named type with value chat.
                for(String key : keys) {
                    intent.putExtra(key, data.get(key));
                }

                PushUtil.handleNotification(TCApplication.getInstance().getApplicationContext(), intent);

            }
        }
    }

}
