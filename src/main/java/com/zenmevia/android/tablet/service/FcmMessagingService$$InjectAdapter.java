/*
 * A Dagger binding that creates FcmMessagingService instances and injects their pushManager field.
 * attach resolves the PushManager binding and the members binding of FirebaseMessagingService
 * before get or injectMembers may run. Both are reported as members-injection dependencies, and
 * injectMembers sets the subclass field before delegating to the supertype binding.
 */
package com.zenmevia.android.tablet.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenmevia.android.tablet.manager.PushManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FcmMessagingService>} implementation which satisfies Dagger's infrastructure requirements
 * including: <ul> <li>Injecting the fields of an instance of {@code FcmMessagingService}. </ul>
 */
public final class FcmMessagingService$$InjectAdapter extends Binding<FcmMessagingService> {
    private Binding<PushManager> pushManager;
    private Binding<FirebaseMessagingService> supertype;

    public FcmMessagingService$$InjectAdapter() {
        // The provider key and the members key both name FcmMessagingService; false marks it as
        // not a singleton.
        super("com.zenmevia.android.tablet.service.FcmMessagingService",
                "members/com.zenmevia.android.tablet.service.FcmMessagingService", false, FcmMessagingService.class);
    }

    @Override
    public void attach(Linker linker) {
        pushManager = (Binding<PushManager>) linker.requestBinding("com.zenmevia.android.tablet.manager.PushManager",
                FcmMessagingService.class, FcmMessagingService$$InjectAdapter.class.getClassLoader());
        supertype = (Binding<FirebaseMessagingService>) linker
                .requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", FcmMessagingService.class,
                        FcmMessagingService$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(pushManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FcmMessagingService get() {
        // The constructor of FcmMessagingService already injects itself through the application
        // graph, and injectMembers then sets the field once more.
        FcmMessagingService result = new FcmMessagingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FcmMessagingService object) {
        object.pushManager = pushManager.get();
        // Hands the object to the FirebaseMessagingService members binding for any fields declared
        // there.
        supertype.injectMembers(object);
    }
}
