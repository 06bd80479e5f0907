/*
 * A Dagger binding that creates FcmRegistrationService instances and injects their pushManager
 * field. attach must resolve the PushManager binding and the members binding of
 * FirebaseInstanceIdService first. getDependencies reports both as members-injection dependencies,
 * and injectMembers sets the subclass field before the supertype binding runs.
 */
package com.zenmevia.android.tablet.service;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenmevia.android.tablet.manager.PushManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FcmRegistrationService>} implementation which satisfies Dagger's infrastructure requirements
 * including: <ul> <li>Injecting the fields of an instance of {@code FcmRegistrationService}. </ul>
 */
public final class FcmRegistrationService$$InjectAdapter extends Binding<FcmRegistrationService> {
    private Binding<PushManager> pushManager;
    private Binding<FirebaseInstanceIdService> supertype;

    public FcmRegistrationService$$InjectAdapter() {
        // The provider key and the members key both name FcmRegistrationService; false marks it as
        // not a singleton.
        super("com.zenmevia.android.tablet.service.FcmRegistrationService",
                "members/com.zenmevia.android.tablet.service.FcmRegistrationService", false, FcmRegistrationService.class);
    }

    @Override
    public void attach(Linker linker) {
        pushManager = (Binding<PushManager>) linker.requestBinding("com.zenmevia.android.tablet.manager.PushManager",
                FcmRegistrationService.class, FcmRegistrationService$$InjectAdapter.class.getClassLoader());
        supertype = (Binding<FirebaseInstanceIdService>) linker
                .requestBinding("members/com.google.firebase.iid.FirebaseInstanceIdService", FcmRegistrationService.class,
                        FcmRegistrationService$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(pushManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FcmRegistrationService get() {
        // Because the constructor also injects through the application graph, an instance built
        // here has its field set twice.
        FcmRegistrationService result = new FcmRegistrationService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FcmRegistrationService object) {
        object.pushManager = pushManager.get();
        // Delegates to the FirebaseInstanceIdService members binding for fields declared on the
        // superclass.
        supertype.injectMembers(object);
    }
}
