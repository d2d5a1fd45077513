// Stand-in for com.google.firebase:firebase-iid 17.x (not served; needs Google Play services):
// no Firebase backend issues a token here, so there is none.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
