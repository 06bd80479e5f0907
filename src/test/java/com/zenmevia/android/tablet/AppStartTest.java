/*
 * Checks App's start-up and restore paths on the real application against the test server: the
 * objects built at start, what a version change resets, and how DefaultBackupAgent's
 * onRestoreFinished signs out. restartApp simulates the process starting again. It deletes the
 * "fcm" FirebaseApp first so onCreate runs without the instance it set up before.
 */
package com.zenmevia.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.zenmevia.android.mirror.net.api.auth.GoogleOAuthHandler;
import com.zenmevia.android.tablet.activity.LoginActivity;
import com.zenmevia.android.tablet.manager.impl.DefaultPushManager;
import com.zenmevia.android.tablet.util.badge.DefaultBadgeUpdater;
import com.zenmevia.android.theme.ThemePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends ServerTestCase {

    @Test
    public void startsWithItsGraphAndServices() {
        assertNotNull(App.getPreferences());
        assertTrue(app.pushManager instanceof DefaultPushManager);
        assertTrue(App.getBadgeUpdater() instanceof DefaultBadgeUpdater);
        assertTrue(App.getApiAuthHandler() instanceof GoogleOAuthHandler);
        assertNotNull(FirebaseApp.getInstance("fcm"));
        assertTrue(App.showActivationScreen());
        // the first start counts as an update from version 0
        assertEquals(App.getVersionCode(), App.getPreferences().getLastVersionCode());
    }

    @Test
    public void higherVersionResetsThemeAndPushId() {
        // Stores the default theme plus one and a push id. A restart at the same version keeps
        // both; a restart after an update resets the theme and clears the push id.
        int defaultTheme = ThemePreferences.getActiveThemeId(app);
        ThemePreferences.setActiveThemeId(app, defaultTheme + 1);
        App.getPreferences().setC2dmId("old-id");

        restartApp();
        assertEquals("same version keeps both", defaultTheme + 1, ThemePreferences.getActiveThemeId(app));
        assertEquals("old-id", App.getPreferences().getC2dmId());

        // With version code N, storing N-1 makes the next start count as an update from a lower
        // version.
        App.getPreferences().setLastVersionCode(App.getVersionCode() - 1);
        restartApp();
        assertEquals(defaultTheme, ThemePreferences.getActiveThemeId(app));
        assertNull(App.getPreferences().getC2dmId());
    }

    @Test
    public void restoreSignsOutAndOpensLogin() {
        signIn();
        assertFalse(App.showActivationScreen());

        // Creates the backup agent and calls onRestoreFinished directly, as the system does after
        // restoring data.
        Robolectric.buildBackupAgent(DefaultBackupAgent.class).create().get().onRestoreFinished();

        assertTrue(App.showActivationScreen());
        assertFalse(App.getApiAuthHandler().isAuthenticated());
        assertNull(App.getPreferences().getMsisdn());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started from outside an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restoreBeforeTheAppStartedSignsOut() throws Exception {
        signIn();
        // Android restores with the base Application: App.onCreate has not run in the process
        java.lang.reflect.Field instance = App.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseApp.getInstance("fcm").delete();

        Robolectric.buildBackupAgent(DefaultBackupAgent.class).create().get().onRestoreFinished();
        assertTrue(App.showActivationScreen());
        assertNull(App.getPreferences().getMsisdn());
    }

    /**
     * The process starting again with its stored data.
     */
    private void restartApp() {
        FirebaseApp.getInstance("fcm").delete();
        app.onCreate();
    }
}
