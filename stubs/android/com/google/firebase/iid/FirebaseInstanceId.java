/*
 * Stand-in for Firebase's instance id client (com.google.firebase:firebase-iid), which cannot issue a
 * token here: that needs Google's servers and an API key. As the real client, getToken answers null
 * while an app's token is not there yet and has it made in the background; then the app hears of it
 * through its INSTANCE_ID_EVENT service. The token is random and kept in the app's SharedPreferences
 * until the app's data is cleared. Only the members the app calls are here.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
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
     * This app's token, or null while it is being made.
     */
    public String getToken() {
        final SharedPreferences tokens = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = tokens.getString(appName, null);
        if (token == null) {
            new Thread("FirebaseInstanceId") {
                @Override
                public void run() {
                    synchronized (FirebaseInstanceId.class) {
                        if (tokens.getString(appName, null) == null) {
                            tokens.edit().putString(appName, UUID.randomUUID().toString().replace("-", "")).commit();
                            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
                                    .setPackage(context.getPackageName()));
                        }
                    }
                }
            }.start();
        }
        return token;
    }
}
