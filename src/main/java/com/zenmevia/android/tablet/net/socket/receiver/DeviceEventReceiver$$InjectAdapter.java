/*
 * A Dagger binding that creates a DeviceEventReceiver and fills in its injected fields. attach
 * must run first, because it resolves the PushManager binding and the members binding of
 * DaggerBroadcastReceiver that get and injectMembers use. getDependencies reports both of them
 * only as members-injection dependencies. injectMembers sets the receiver's own pushManager field
 * and then passes the object to the supertype binding.
 */
package com.zenmevia.android.tablet.net.socket.receiver;

import com.zenmevia.android.tablet.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.tablet.manager.PushManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DeviceEventReceiver>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * 
 * <ul>
 * <li>Injecting the fields of an instance of {@code DeviceEventReceiver}.
 * </ul>
 */
public final class DeviceEventReceiver$$InjectAdapter extends Binding<DeviceEventReceiver> {
    private Binding<PushManager> pushManager;
    private Binding<DaggerBroadcastReceiver> supertype;

    public DeviceEventReceiver$$InjectAdapter() {
        // The first key is the provider key and the second is the members key; false marks the
        // binding as not a singleton.
        super("com.zenmevia.android.tablet.net.socket.receiver.DeviceEventReceiver",
              "members/com.zenmevia.android.tablet.net.socket.receiver.DeviceEventReceiver", false,
              DeviceEventReceiver.class);
    }

    @Override
    public void attach(Linker linker) {
        pushManager = (Binding<PushManager>) linker.requestBinding(
            "com.zenmevia.android.tablet.manager.PushManager", DeviceEventReceiver.class,
            DeviceEventReceiver$$InjectAdapter.class.getClassLoader());
        supertype = (Binding<DaggerBroadcastReceiver>) linker.requestBinding(
            "members/com.zenmevia.android.tablet.dagger.DaggerBroadcastReceiver",
            DeviceEventReceiver.class, DeviceEventReceiver$$InjectAdapter.class.getClassLoader(),
            false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(pushManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DeviceEventReceiver get() {
        DeviceEventReceiver result = new DeviceEventReceiver();
        // A new instance goes through the same field injection as an instance passed in from
        // outside.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceEventReceiver object) {
        object.pushManager = pushManager.get();
        // The supertype runs after the subclass field, so it fills in the fields declared on
        // DaggerBroadcastReceiver.
        supertype.injectMembers(object);
    }
}
