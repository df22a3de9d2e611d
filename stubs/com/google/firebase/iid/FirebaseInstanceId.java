/*
 * Stand-in for Firebase's instance-ID service (com.google.firebase:firebase-iid). The real token comes from Google
 * Play services on the device and Firebase's servers, which this machine lacks; here a token is made once per process,
 * so the SDK's push registration (ActivityHelper.registerDeviceInfoForPush) posts it to the backend.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; Firebase's getToken gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
