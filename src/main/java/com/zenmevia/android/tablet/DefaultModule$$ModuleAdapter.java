package com.zenmevia.android.tablet;

import android.content.Context;

import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.manager.impl.DefaultPushManager;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.util.badge.BadgeUpdater;
import com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

@SuppressWarnings("ALL")
public final class DefaultModule$$ModuleAdapter extends ModuleAdapter<DefaultModule> {
    /**
     * Every class that injects itself with graph.inject(this), by its runtime class: each
     * DaggerActivity subclass is listed, not DaggerActivity.
     */
    private static final String[] INJECTS = {
            "members/com.zenmevia.android.tablet.App",
            "members/com.zenmevia.android.tablet.service.FcmMessagingService",
            "members/com.zenmevia.android.tablet.service.FcmRegistrationService",
            "members/com.zenmevia.android.tablet.net.socket.receiver.DeviceEventReceiver",
            "members/com.zenmevia.android.mirror.activity.SubscriptionRequiredActivity" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    public DefaultModule$$ModuleAdapter() {
        // Not complete: the Context comes from AppModule.
        super(DefaultModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }

    @Override
    public void getBindings(BindingsGroup binder, DefaultModule module) {
        binder.contributeProvidesBinding("com.zenmevia.android.tablet.util.Preferences", new ProvidePreferencesProvidesAdapter(module));
        binder.contributeProvidesBinding("com.zenmevia.android.tablet.manager.PushManager", new ProvidePushManagerProvidesAdapter(module));
        binder.contributeProvidesBinding("com.zenmevia.android.tablet.util.badge.BadgeUpdater", new ProvideBadgeUpdaterProvidesAdapter(module));
    }

    public static final class ProvidePreferencesProvidesAdapter extends ProvidesBinding<Preferences> {
        private final DefaultModule module;
        private Binding<Context> context;

        public ProvidePreferencesProvidesAdapter(DefaultModule module) {
            super("com.zenmevia.android.tablet.util.Preferences", true, "com.zenmevia.android.tablet.DefaultModule", "providePreferences");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            context = (Binding<Context>) linker.requestBinding("android.content.Context", DefaultModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(context);
        }

        @Override
        public Preferences get() {
            return module.providePreferences(context.get());
        }
    }

    public static final class ProvidePushManagerProvidesAdapter extends ProvidesBinding<PushManager> {
        private final DefaultModule module;
        private Binding<DefaultPushManager> pushManager;

        public ProvidePushManagerProvidesAdapter(DefaultModule module) {
            super("com.zenmevia.android.tablet.manager.PushManager", true, "com.zenmevia.android.tablet.DefaultModule", "providePushManager");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            pushManager = (Binding<DefaultPushManager>) linker.requestBinding("com.zenmevia.android.tablet.manager.impl.DefaultPushManager", DefaultModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(pushManager);
        }

        @Override
        public PushManager get() {
            return module.providePushManager(pushManager.get());
        }
    }

    public static final class ProvideBadgeUpdaterProvidesAdapter extends ProvidesBinding<BadgeUpdater> {
        private final DefaultModule module;
        private Binding<DefaultBadgeUpdater> badgeUpdater;

        public ProvideBadgeUpdaterProvidesAdapter(DefaultModule module) {
            super("com.zenmevia.android.tablet.util.badge.BadgeUpdater", true, "com.zenmevia.android.tablet.DefaultModule", "provideBadgeUpdater");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            badgeUpdater = (Binding<DefaultBadgeUpdater>) linker.requestBinding("com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater", DefaultModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(badgeUpdater);
        }

        @Override
        public BadgeUpdater get() {
            return module.provideBadgeUpdater(badgeUpdater.get());
        }
    }
}
