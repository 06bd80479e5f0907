package com.zenmevia.android.tablet.util;

import android.app.Activity;

import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;

/**
 * Loads the conversations, contacts, friends and groups on a worker thread before the first
 * screen shows them; onFinish follows on the main thread unless stopped.
 */
public abstract class CachePreloader {

    private final Activity activity;
    private volatile boolean stopped = false;

    public CachePreloader(Activity activity) {
        this.activity = activity;
    }

    public abstract void onFinish();

    public void start() {
        new Thread("CachePreloader") {
            @Override
            public void run() {
                ConversationsCache.getInstance().updateConversations();
                ContactsCache.getInstance().updateContacts();
                ContactsCache.getInstance().updateFriends();
                GroupsCache.getInstance().update(true);
                activity.runOnUiThread(() -> {
                    if (!stopped) {
                        onFinish();
                    }
                });
            }
        }.start();
    }

    public void stop() {
        stopped = true;
    }
}
