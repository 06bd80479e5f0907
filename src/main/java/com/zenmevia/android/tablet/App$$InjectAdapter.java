/*
 * Lets Dagger create and fill App. attach looks up bindings for App's three injected fields and
 * for DaggerApp's members. getDependencies reports all four as member-injection dependencies.
 * injectMembers copies each binding's value into App's fields and then hands the object to the
 * supertype binding. attach must run before get or injectMembers, because the binding fields stay
 * null until then.
 */
package com.zenmevia.android.tablet;

import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.util.badge.BadgeUpdater;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject App
 */
public final class App$$InjectAdapter extends Binding<App> {

    private Binding<Preferences> preferences;
    private Binding<PushManager> pushManager;
    private Binding<BadgeUpdater> badgeUpdater;
    private Binding<DaggerApp> supertype;

    public App$$InjectAdapter() {
        // Registers App under its plain key for provision and under the members/ key for field
        // injection; false marks it as not a singleton.
        super("com.zenmevia.android.tablet.App", "members/com.zenmevia.android.tablet.App", false, App.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        preferences = (Binding<Preferences>)linker.requestBinding("com.zenmevia.android.tablet.util.Preferences", App.class, getClass().getClassLoader());
        pushManager = (Binding<PushManager>)linker.requestBinding("com.zenmevia.android.tablet.manager.PushManager", App.class, getClass().getClassLoader());
        badgeUpdater = (Binding<BadgeUpdater>)linker.requestBinding("com.zenmevia.android.tablet.util.badge.BadgeUpdater", App.class, getClass().getClassLoader());
        // The trailing false, true arguments ask for the superclass binding as one that need not
        // have injections and that is marked as a library binding.
        supertype = (Binding<DaggerApp>)linker.requestBinding("members/com.zenmevia.android.tablet.dagger.DaggerApp", App.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(pushManager);
        injectMembersBindings.add(badgeUpdater);
        injectMembersBindings.add(supertype);
    }

    @Override
    public App get() {
        // The instance is built with the no-arg constructor, so the injected fields are only set
        // after construction finishes.
        App result = new App();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(App object) {
        object.preferences = preferences.get();
        object.pushManager = pushManager.get();
        object.badgeUpdater = badgeUpdater.get();
        // The superclass members are filled last, after App's own three fields.
        supertype.injectMembers(object);
    }

}
