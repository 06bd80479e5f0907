/*
 * Tests LoginActivity under Robolectric against the test server from ServerTestCase. It covers
 * login by number and password, Google sign-in through a browser redirect, and the alerts shown on
 * failure. Each test starts from a freshly set-up activity and acts through its views or by
 * handing the controller a new intent. It then waits with await for the activity to finish or an
 * alert to appear, and checks the next started activity, the stored preferences and the server's
 * account records. The Google tests need a fixed order: clicking googleSignin1 yields the
 * authorize URL, and redirect turns that URL into the callback URI that is delivered back as a new
 * intent.
 */
package com.zenmevia.android.tablet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.ConversationListActivity;
import com.zenmevia.android.mirror.activity.SubscriptionRequiredActivity;
import com.zenmevia.android.mirror.util.MirrorPreferences;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivityTest extends ServerTestCase {

    /**
     * Kept so tests can deliver new intents to the same activity instance, as the browser callback
     * would.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void openLogin() {
        // setup() runs the activity through create, start and resume, so its views can be clicked
        // at once.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void legacyLoginWithoutSubscriptionGoesToSubscriptionScreen() {
        legacyLogin(MSISDN, PASSWORD);
        // Login finishes asynchronously, so finishing is awaited before the next started activity
        // is read.
        await("login", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionRequiredActivity.class.getName(), next.getComponent().getClassName());
        // The subscription screen is also told to preload the cache, shown by the do_cache_preload
        // extra.
        assertTrue(next.hasExtra("do_cache_preload"));
        assertEquals(MSISDN, App.getPreferences().getMsisdn());
        assertTrue(App.getApiAuthHandler().isAuthenticated());
    }

    @Test
    public void legacyLoginWithSubscriptionOpensConversationList() {
        // With a paid subscription the same login leads to the conversation list instead of the
        // subscription screen.
        payForSubscription();
        legacyLogin(MSISDN, PASSWORD);
        await("login", activity::isFinishing);

        assertEquals(ConversationListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful login with a subscription schedules the review prompt for a time still in
        // the future.
        assertTrue(App.getPreferences().getReviewDialogDisplayTime() > System.currentTimeMillis());
    }

    @Test
    public void wrongPasswordShowsCredentialsAlert() {
        legacyLogin(MSISDN, "wrong");
        AlertDialog alert = awaitAlert();
        assertEquals(app.getString(R.string.alert_credentials_wrong_text), shadowOf(alert).getMessage());
        assertFalse(activity.isFinishing());
        // A refused password must not be stored, and the activity stays open for another try.
        assertNull(App.getPreferences().getPassword());
    }

    @Test
    public void unreachableServerShowsServiceUnavailableAlert() {
        // Stopping the server makes the connection fail, which maps to the service-unavailable
        // text rather than the credentials text.
        server.stop();
        legacyLogin(MSISDN, PASSWORD);
        assertEquals(app.getString(R.string.alert_service_unavailable_text), shadowOf(awaitAlert()).getMessage());
    }

    @Test
    public void googleSignInFromRedirect() throws Exception {
        // The click starts a browser intent whose data is the authorize URL on the test server.
        activity.findViewById(R.id.googleSignin1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The server's 302 Location is delivered as a new ACTION_VIEW intent, the way the browser
        // would return to the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect(browser.getData().toString())));
        await("login", activity::isFinishing);

        assertNotNull(MirrorPreferences.getInstance().getOauthToken());
        assertEquals(MSISDN, App.getPreferences().getMsisdn());
        // The Google account name comes from the server's answer, not from anything typed on
        // screen.
        assertEquals("tablet.user@example.com", App.getPreferences().getGoogleAccountName());
        assertEquals(SubscriptionRequiredActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleAccountNotConnectedRetriesUntilConnectedOnPhone() throws Exception {
        activity.findViewById(R.id.googleSignin1).performClick();
        String authorize = shadowOf(activity).getNextStartedActivity().getData().toString();

        // A login_hint for an address not yet linked to any number makes the activity show its
        // waiting view instead of finishing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect(authorize + "&login_hint=new.user%40example.com")));
        await("waiting view", () -> activity.findViewById(R.id.bodyLoginProgress).getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());

        // Once the phone links the address to MSISDN, the waiting activity retries on its own and
        // completes the login.
        server.phoneConnectGoogle(MSISDN, "new.user@example.com");
        await("login after retry", activity::isFinishing);
        assertEquals(MSISDN, App.getPreferences().getMsisdn());
    }

    @Test
    public void redirectWithoutCodeIsIgnored() {
        // An error redirect without a code must neither alert nor start anything; idling the main
        // looper lets any posted work run first.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenmevia-oauth://signin?error=access_denied")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedCodeShowsGoogleLoginFailed() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenmevia-oauth://signin?code=unknown")));
        // The refusal alert is an androidx AlertDialog, which ShadowAlertDialog does not track, so
        // the latest plain dialog is checked by type.
        await("alert", () -> androidx.appcompat.app.AlertDialog.class.isInstance(latestDialog()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void legacyLoginConnectsGoogleAccountAfterGoogleRedirect() throws Exception {
        activity.findViewById(R.id.googleSignin1).performClick();
        String authorize = shadowOf(activity).getNextStartedActivity().getData().toString();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect(authorize + "&login_hint=new.user%40example.com")));
        await("waiting view", () -> activity.findViewById(R.id.bodyLoginProgress).getVisibility() == View.VISIBLE);

        // The number login must stay reachable while the Google sign-in waits, so both paths can
        // be combined.
        assertTrue("reachable while waiting", activity.findViewById(R.id.useNumber).isShown());
        activity.findViewById(R.id.useNumber).performClick();
        legacyLogin(MSISDN, PASSWORD);
        await("login", activity::isFinishing);
        // The Google address from the pending redirect ends up linked to the account that then
        // logs in by number.
        assertEquals("new.user@example.com", server.account(MSISDN).google);
    }

    private void legacyLogin(String msisdn, String password) {
        // useNumber switches to the number form; msisdn and password are only filled after that
        // switch.
        activity.findViewById(R.id.useNumber).performClick();
        ((EditText) activity.findViewById(R.id.msisdn)).setText(msisdn);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    /**
     * What the browser does with the sign-in page: it follows the redirect back to the app.
     */
    private static Uri redirect(String authorizeUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which points back into
        // the app, can be read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    private static Object latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * ProgressDialog is itself an android.app.AlertDialog, so the progress shown during login is
     * skipped until a real alert is the latest.
     */
    private static AlertDialog awaitAlert() {
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
