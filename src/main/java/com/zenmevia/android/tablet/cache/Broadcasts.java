package com.zenmevia.android.tablet.cache;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.tablet.App;

/**
 * The caches tell the screens about changes with broadcasts to this app only.
 */
final class Broadcasts {

    private Broadcasts() {
    }

    static void send(Intent intent) {
        Context context = App.getContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void send(String action) {
        send(new Intent(action));
    }
}
