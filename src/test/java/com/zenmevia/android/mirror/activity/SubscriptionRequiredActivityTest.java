/*
 * Exercises SubscriptionRequiredActivity and TutorialActivity against the test server. Screens are
 * opened through open, which records each controller so closeScreens can take it down after the
 * test; the preload flag adds do_cache_preload to the intent. The tests check the account shown,
 * the tutorial start, and that back and home sign out to LoginActivity. Once the server answers
 * the subscription as active, the next poll preloads the conversations and moves on to
 * ConversationListActivity.
 */
package com.zenmevia.android.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.activity.LoginActivity;
import com.zenmevia.android.tablet.cache.ConversationsCache;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionRequiredActivityTest extends ServerTestCase {

    /**
     * Every controller built by open in this test, in the order they were opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Stops the screens' polling timers, which would outlive the test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Takes each screen through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheAccountTheTutorialOnceAndAsksThePhone() {
        signIn();
        SubscriptionRequiredActivity activity = open(false).get();

        assertTrue(((TextView) activity.findViewById(R.id.info)).getText().toString().contains(MSISDN));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the screen asks the server to launch the subscription offer; the account counts
        // those launches.
        await("offer on the phone", () -> server.account(MSISDN).subscriptionLaunches == 1);

        // A second opening of the screen must not start the tutorial again.
        assertNull("tutorial only once", shadowOf(open(false).get()).getNextStartedActivity());
    }

    @Test
    public void backAndHomeSignOutToTheLogin() {
        signIn();
        SubscriptionRequiredActivity activity = open(false).get();
        // Consumes the tutorial start so the next recorded start checked is the login screen.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.back).performClick();
        assertSignedOutToLogin(activity);

        signIn();
        activity = open(false).get();
        shadowOf(activity).getNextStartedActivity();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertSignedOutToLogin(activity);
    }

    @Test
    public void activeSubscriptionPreloadsAndOpensTheList() {
        signIn();
        // The push token is stored before opening, so the device registration sent to the server
        // carries it.
        App.getPreferences().setC2dmId("push-token");
        SubscriptionRequiredActivity activity = open(true).get();
        await("device registered", () -> server.account(MSISDN).devices.containsValue("push-token"));

        // From here on, subscription/get answers active, and the screen finishes only after its
        // next poll reaches the server.
        payForSubscription();
        await("finished after the next poll", activity::isFinishing);
        // The preload requested by do_cache_preload has filled the cache with the account's four
        // conversations.
        assertEquals(4, ConversationsCache.getInstance().getConversations().size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tutorialShowsTheLogoAndCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertNotNull(((Toolbar) tutorial.findViewById(R.id.toolbar)).getNavigationIcon());
        tutorial.findViewById(R.id.close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    private ActivityController<SubscriptionRequiredActivity> open(boolean preload) {
        Intent intent = new Intent(app, SubscriptionRequiredActivity.class);
        if (preload) {
            // The extra is set only for true; without it the screen gets no preload request.
            intent.putExtra("do_cache_preload", true);
        }
        ActivityController<SubscriptionRequiredActivity> controller =
                Robolectric.buildActivity(SubscriptionRequiredActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    private void assertSignedOutToLogin(SubscriptionRequiredActivity activity) {
        assertTrue(activity.isFinishing());
        // Signing out must bring back the activation screen, not only finish this activity.
        assertTrue(App.showActivationScreen());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
