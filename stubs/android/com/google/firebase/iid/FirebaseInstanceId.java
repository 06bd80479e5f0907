/*
 * Stand-in for Firebase's instance id client (com.google.firebase:firebase-iid), which cannot issue a
 * token here: that needs Google's servers and an API key. This one issues a random token per Firebase
 * app on first use and keeps it in the app's SharedPreferences, so the same token comes back until the
 * app's data is cleared. Only the members the app calls are here.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private final Context context;
    private final String appName;

    private FirebaseInstanceId(FirebaseApp app) {
        this.context = app.getApplicationContext();
        this.appName = app.getName();
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    /**
     * The token of this app's instance, issued on the first call.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString(appName, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(appName, token).commit();
        }
        return token;
    }
}
