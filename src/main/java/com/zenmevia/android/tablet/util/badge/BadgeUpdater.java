package com.zenmevia.android.tablet.util.badge;

/**
 * Shows a count on the app's launcher icon.
 */
public interface BadgeUpdater {

    void updateBadgeCounter(int count);
}
