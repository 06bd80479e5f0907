/*
 * Schedules and shows a one-time prompt to review the app in the store, with the due time kept in
 * Preferences as a millisecond timestamp. setDisplayTime stores now plus the configured wait only
 * when no time is stored. show(Context) opens the dialog once that time has passed, and showing it
 * resets the stored time to 0, which stops further prompts until setDisplayTime schedules a new
 * one. Both buttons close the dialog, and the review button first opens the store page.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.util.Preferences;

public class PlayStoreReviewDialog implements View.OnClickListener {

    /**
     * Converts the configured days to milliseconds: 7 days gives 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000. The 24L makes the product long, so large day counts do not overflow int.
     */
    private static final long REVIEW_DIALOG_INTERVAL = App.getContext().getResources()
            .getInteger(R.integer.play_store_dialog_wait_days) * 24L * 60 * 60 * 1000;

    private Context context = null;
    private Dialog dialog = null;
    private Button marketReview = null;
    private Button close = null;

    public PlayStoreReviewDialog(Context context) {
        this.context = context;
    }

    private void openMarket() {
        String packageName = App.getContext().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        // These flags reuse an existing store activity instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same intent is retried with a web URL; if
            // that fails too, the error is only logged.
            i.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e2) {
                App.error("unable to open market", e2);
            }
        }
    }

    public static void setDisplayTime() {
        Preferences prefs = App.getPreferences();
        if (prefs.getReviewDialogDisplayTime() == 0) {
            long time = 0;
            // A configured wait of 0 or less stores 0, so no prompt is ever scheduled.
            if (REVIEW_DIALOG_INTERVAL > 0) {
                time = System.currentTimeMillis() + REVIEW_DIALOG_INTERVAL;
            }
            prefs.setReviewDialogDisplayTime(time);
        }
    }

    public static void show(Context context) {
        Preferences prefs = App.getPreferences();
        long time = prefs.getReviewDialogDisplayTime();
        // 0 means not scheduled; otherwise the prompt appears on the first call after the stored
        // time.
        if (time > 0 && System.currentTimeMillis() > time) {
            new PlayStoreReviewDialog(context).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(marketReview)) {
            openMarket();
        }
        // Any button click closes the dialog, and only the review button opens the store first.
        dialog.dismiss();
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View content = inflater.inflate(R.layout.play_store_review_dialog, null, false);

        marketReview = (Button) content.findViewById(R.id.marketReview);
        close = (Button) content.findViewById(R.id.close);

        marketReview.setOnClickListener(this);
        close.setOnClickListener(this);

        // Cleared before the dialog appears, so the timed show(Context) cannot open it a second
        // time.
        App.getPreferences().setReviewDialogDisplayTime(0);

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.play_store_review_dialog_title)
                .setView(content)
                .show();
    }
}
