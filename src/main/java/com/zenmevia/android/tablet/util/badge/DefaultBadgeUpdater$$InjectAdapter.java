package com.zenmevia.android.tablet.util.badge;

import android.content.Context;

import dagger.internal.b_2;
import dagger.internal.h_2;

import java.util.Set;

/**
 * A binding between a {@link DefaultBadgeUpdater}'s dependencies
 * and the members on {@link DefaultBadgeUpdater} itself.
 */
public final class DefaultBadgeUpdater$$InjectAdapter extends b_2<DefaultBadgeUpdater>
{
  private b_2<Context> context;
  
  public DefaultBadgeUpdater$$InjectAdapter()
  {
    super("com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater", "members/com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater", false, DefaultBadgeUpdater.class);
  }
  

  public void attach(h_2 linker)
  {
    // The Context binding is only resolved here, so get() must not run before attach().
    this.context = ((b_2)linker.j("android.content.Context", DefaultBadgeUpdater.class, DefaultBadgeUpdater$$InjectAdapter.class.getClassLoader()));
  }
  

  public void getDependencies(Set<b_2<?>> getBindings, Set<b_2<?>> injectMembersBindings)
  {
    // The Context is the only dependency reported; there are no injected members.
    getBindings.add(this.context);
  }
  

  public DefaultBadgeUpdater get()
  {
    // Each call builds a new DefaultBadgeUpdater.
    return new DefaultBadgeUpdater((Context)this.context.get());
  }
}
