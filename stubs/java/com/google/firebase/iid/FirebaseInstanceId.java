// Stand-in for com.google.firebase:firebase-iid 17.x (not served; needs Google Play services):
// no Firebase backend here, so the instance's token is made once on the device, as the backend
// would issue one.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
