package com.zenmevia.android.tablet.manager.impl;

import android.content.Context;

import com.zenmevia.android.tablet.util.Preferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DefaultPushManager>} implementation which satisfies
 * JIT injections of {@code DefaultPushManager}.
 */
public final class DefaultPushManager$$InjectAdapter extends Binding<DefaultPushManager>
{
  private Binding<Context> context;
  private Binding<Preferences> preferences;
  
  /** Creates a new binding to {@code DefaultPushManager}. */
  public DefaultPushManager$$InjectAdapter() {
    // false makes this binding non-singleton, so every get() builds a new DefaultPushManager.
    super("com.zenmevia.android.tablet.manager.impl.DefaultPushManager", "members/com.zenmevia.android.tablet.manager.impl.DefaultPushManager", false, DefaultPushManager.class);
  }

  /** Links the dependent bindings. */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The keys are the fully qualified type names. attach must run before get(), or both fields
    // are still null.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DefaultPushManager.class, DefaultPushManager$$InjectAdapter.class.getClassLoader());
    preferences = (Binding<Preferences>) linker.requestBinding("com.zenmevia.android.tablet.util.Preferences", DefaultPushManager.class, DefaultPushManager$$InjectAdapter.class.getClassLoader());
  }

  /** Adds the dependencies to the specified set. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed, because DefaultPushManager has no injected fields.
    getBindings.add(context);
    getBindings.add(preferences);
  }

  /** Returns the fully injected instance with dependencies. */
  @Override public DefaultPushManager get() {
    return new DefaultPushManager(context.get(), preferences.get());
  }

}
