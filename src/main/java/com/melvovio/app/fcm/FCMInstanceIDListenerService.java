/*
 * Reacts to Firebase instance ID token refreshes by reading the current token and, when it is not
 * blank, logging it and passing it to a new PushUtil through onTokenReceived.
 */
package com.melvovio.app.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.TextHelper;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        // A null or blank token is skipped.
        if (!TextHelper.isBlank(token)) {
            AppConfig.Logger.logTagged("FCM Service","Refreshed token: " + token);

            PushUtil push = new PushUtil();
            push.onTokenReceived(token);
        }

    }


}
