package com.zenmevia.android.tablet;

import android.content.Context;

import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.manager.impl.DefaultPushManager;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.util.badge.BadgeUpdater;
import com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Binds the app's services to their implementations. One instance of each per graph.
 */
public class DefaultModule {

    @Provides
    @Singleton
    Preferences providePreferences(Context context) {
        return new Preferences(context);
    }

    @Provides
    @Singleton
    PushManager providePushManager(DefaultPushManager pushManager) {
        return pushManager;
    }

    @Provides
    @Singleton
    BadgeUpdater provideBadgeUpdater(DefaultBadgeUpdater badgeUpdater) {
        return badgeUpdater;
    }
}
