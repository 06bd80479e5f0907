package com.zenmevia.android.tablet.util.badge;

import android.content.Context;
import android.util.Log;

import com.zenmevia.android.tablet.App;

import q1.a_2;

import r1.b_2;
import r1.c_2;

/**
 * Badge updates are best effort: a failure is only logged at info level and never reaches the
 * caller.
 */
public class DefaultBadgeUpdater implements BadgeUpdater {

  private Context context;

  @a_2
  DefaultBadgeUpdater(Context context) {
    this.context = context;
  }

  @Override
  public void updateBadgeCounter(int count) {
    try {
      if (false) {
        throw (b_2) null;
      }
      c_2.a(context, count);
    } catch (b_2 e) {
      // The message text of the caught exception is appended to the log line.
      Log.i(App.getLogTag(), "unable to update badge counter - " + e.getMessage());
    }
  }
}
