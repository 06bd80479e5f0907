/*
 * Tests the app's smaller dialogs on a TutorialActivity host: the about text, the feedback
 * dialog's share, help and mail rows, and the Play Store review prompt. DialogFragments are shown
 * through show(), which idles the main looper so the fragment transaction commits and the dialog
 * exists. Started activities are read from the application shadow, since the dialogs start them
 * through the application. The review tests depend on the display time kept in App's preferences:
 * the prompt appears only once that time has passed, and it is reset after the market link is
 * used.
 */
package com.zenmevia.android.tablet.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.TutorialActivity;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.util.SubscriptionUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogsTest extends ServerTestCase {

    private TutorialActivity host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    @Test
    public void aboutShowsItsText() {
        Dialog about = show(new AboutDialog());
        ArrayList<View> found = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.about_dialog_text),
                View.FIND_VIEWS_WITH_TEXT);
        // The about text must appear exactly once among the dialog window's views.
        assertTrue(about.isShowing() && found.size() == 1);
    }

    @Test
    public void feedbackSharesTheAppOpensHelpAndMailsSupportWithASubscription() {
        signIn();
        payForSubscription();
        // The subscription state is refreshed and awaited, because the mail row is only shown with
        // an active subscription.
        SubscriptionUtil.getInstance().updateSubscription();
        await("subscription", () -> SubscriptionUtil.getInstance().isSubscriptionActive());

        show(new FeedbackDialog()).findViewById(R.id.like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = host.getSupportFragmentManager().getFragments();
        // The like row opens a ShareDialog, added as the last fragment of the host.
        ShareDialog share = (ShareDialog) shown.get(shown.size() - 1);
        ((AlertDialog) share.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the
        // ACTION_SEND is read from there.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Zenmevia"));

        show(new FeedbackDialog()).findViewById(R.id.problem).performClick();
        // The problem row opens the help URL from the app's resources.
        assertEquals(Uri.parse(app.getString(R.string.support_help_url)), shadowOf(app).getNextStartedActivity().getData());

        show(new FeedbackDialog()).findViewById(R.id.email_developer).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
    }

    @Test
    public void feedbackHidesTheEmailRowWithoutASubscription() {
        // No sign-in and no subscription here, so the mail row is hidden.
        assertEquals(View.GONE, show(new FeedbackDialog()).findViewById(R.id.email_developer).getVisibility());
    }

    @Test
    public void reviewPromptWaitsItsDaysThenOpensTheMarketPage() {
        // setDisplayTime is expected to schedule the prompt seven days ahead; the check allows one
        // second of difference.
        long week = System.currentTimeMillis() + 7 * 86400000L;
        PlayStoreReviewDialog.setDisplayTime();
        assertTrue(Math.abs(App.getPreferences().getReviewDialogDisplayTime() - week) < 1000);
        // Before the scheduled time nothing is shown.
        PlayStoreReviewDialog.show(host);
        assertNull(ShadowDialog.getLatestDialog());

        // A display time of 1 lies in the past, so the prompt shows at once.
        App.getPreferences().setReviewDialogDisplayTime(1);
        clickReview();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // After the market link is used the time is reset to 0.
        assertEquals(0, App.getPreferences().getReviewDialogDisplayTime());
    }

    @Test
    public void reviewOpensTheWebPageWithoutAMarketApp() {
        String web = "https://market.android.com/details?id=" + app.getPackageName();
        // Only the web URL gets a resolver and unresolvable activities are checked, so the market
        // link fails and the web page is used.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                new ResolveInfo());
        shadowOf(app).checkActivities(true);

        App.getPreferences().setReviewDialogDisplayTime(1);
        clickReview();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private void clickReview() {
        PlayStoreReviewDialog.show(host);
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.marketReview).performClick();
        // Choosing the review also closes the prompt.
        assertFalse(review.isShowing());
    }

    private Dialog show(DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // show() commits the fragment asynchronously; without idling, getDialog would still return
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }
}
