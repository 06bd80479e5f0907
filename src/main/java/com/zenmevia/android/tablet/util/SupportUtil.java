/*
 * Opens the help page in a browser or a support mail in a mail app. Both intents go through start,
 * so a missing app is logged instead of thrown.
 */
package com.zenmevia.android.tablet.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;

/**
 * Help pages and mail to the developers.
 */
public class SupportUtil {

    public static void openHelp(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.support_help_url))));
    }

    /**
     * A mail to support naming the app version and the account, for the answer.
     */
    public static void contactSupport(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        // The subject string takes the version name and the stored number as its two format
        // arguments, in that order.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_email_subject,
                App.getVersionName(), App.getPreferences().getMsisdn()));
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            App.error("no app for " + intent, e);
        }
    }
}
