// Stand-in for com.google.firebase:firebase-iid 17.x FirebaseInstanceIdService (not served).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * This stub never calls onTokenRefresh; the Firebase service calls it when the instance token
     * changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
