/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging is not served here).
 * It sends and receives nothing: it holds one token made on the device, random and the same
 * for the app's life, and hands it out as a completed Task.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // Complete at once here; Firebase fetches the token from its servers.
        return Tasks.forResult(token);
    }
}
