/*
 * Supplies Dagger with DefaultBadgeUpdater instances: attach asks the linker for the Context
 * binding, getDependencies reports that binding to the graph, and get builds an updater from the
 * resolved Context.
 */
package com.zenmevia.android.tablet.util.badge;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between a {@link DefaultBadgeUpdater}'s dependencies
 * and the members on {@link DefaultBadgeUpdater} itself.
 */
public final class DefaultBadgeUpdater$$InjectAdapter extends Binding<DefaultBadgeUpdater>
{
  private Binding<Context> context;
  
  public DefaultBadgeUpdater$$InjectAdapter()
  {
    // The false flag marks the binding as not a singleton, so each get call constructs a fresh
    // updater.
    super("com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater", "members/com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater", false, DefaultBadgeUpdater.class);
  }
  

  public void attach(Linker linker)
  {
    this.context = (Binding<Context>) linker.requestBinding("android.content.Context", DefaultBadgeUpdater.class, DefaultBadgeUpdater$$InjectAdapter.class.getClassLoader());
  }
  

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.context);
  }
  

  public DefaultBadgeUpdater get()
  {
    // attach must have run first; until then context is null and this call fails.
    return new DefaultBadgeUpdater(this.context.get());
  }
}
