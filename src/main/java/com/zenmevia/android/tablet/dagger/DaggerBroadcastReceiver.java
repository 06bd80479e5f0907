package com.zenmevia.android.tablet.dagger;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

/**
 * A broadcast receiver that can be dagger injected. The system creates receivers, so it injects
 * itself from the application graph at construction; a receiver made before the application has
 * built its graph injects itself right after, on the main thread.
 */
public abstract class DaggerBroadcastReceiver extends BroadcastReceiver {

    public DaggerBroadcastReceiver() {
        if (DaggerApp.getApplicationGraph() != null) {
            DaggerApp.getApplicationGraph().inject(this);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> DaggerApp.getApplicationGraph().inject(this));
        }
    }
}
