/*
 * Dagger binding that creates a SubscriptionRequiredActivity and injects its members. attach
 * resolves the PushManager binding and the members binding of DaggerActivity, and getDependencies
 * reports both as members-injection dependencies. get constructs the activity and then runs
 * injectMembers on it. attach must run before get or injectMembers, because both binding fields
 * stay null until it does.
 */
package com.zenmevia.android.mirror.activity;

import com.zenmevia.android.tablet.dagger.DaggerActivity;
import com.zenmevia.android.tablet.manager.PushManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of dependencies and a {@code MembersInjector} of
 * injectable members.
 */
public final class SubscriptionRequiredActivity$$InjectAdapter extends Binding<SubscriptionRequiredActivity> {
  private Binding<PushManager> pushManager;
  private Binding<DaggerActivity> supertype;

  public SubscriptionRequiredActivity$$InjectAdapter() {
    // The provide key is the class name, and the members key is the same name with the members/
    // prefix; false marks this binding as not a singleton.
    super("com.zenmevia.android.mirror.activity.SubscriptionRequiredActivity", "members/com.zenmevia.android.mirror.activity.SubscriptionRequiredActivity", false, SubscriptionRequiredActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    pushManager = (Binding<PushManager>) linker.requestBinding("com.zenmevia.android.tablet.manager.PushManager", SubscriptionRequiredActivity.class, SubscriptionRequiredActivity$$InjectAdapter.class.getClassLoader());
    // The trailing flags ask for a members-only binding of the superclass, so DaggerActivity's own
    // injected fields are filled for this subclass.
    supertype = (Binding<DaggerActivity>) linker.requestBinding("members/com.zenmevia.android.tablet.dagger.DaggerActivity", SubscriptionRequiredActivity.class, SubscriptionRequiredActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(pushManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SubscriptionRequiredActivity get() {
    SubscriptionRequiredActivity result = new SubscriptionRequiredActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SubscriptionRequiredActivity object) {
    object.pushManager = pushManager.get();
    // The activity's own field is set first, then the superclass binding injects the inherited
    // members.
    supertype.injectMembers(object);
  }

}
