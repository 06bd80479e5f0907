/*
 * Sets the count shown on the app's launcher badge through ShortcutBadger, using the Context
 * supplied to its injected constructor.
 */
package com.zenmevia.android.tablet.util.badge;

import android.content.Context;
import android.util.Log;

import com.zenmevia.android.tablet.App;

import javax.inject.Inject;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class DefaultBadgeUpdater implements BadgeUpdater {

  private Context context;

  @Inject
  DefaultBadgeUpdater(Context context) {
    this.context = context;
  }

  @Override
  public void updateBadgeCounter(int count) {
    try {
      ShortcutBadger.applyCountOrThrow(context, count);
    } catch (ShortcutBadgeException e) {
      Log.i(App.getLogTag(), "unable to update badge counter - " + e.getMessage());
    }
  }
}
