package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.theming.ThemedDialog;
import com.zenmevia.android.tablet.util.SubscriptionUtil;
import com.zenmevia.android.tablet.util.SupportUtil;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * Offers feedback choices in a themed dialog: a like row that opens ShareDialog, a problem row
 * that opens help, and an email row shown only while a subscription is active. onCreateDialog
 * looks up the three rows, tints each row icon with the primary text color through setupButton and
 * registers this as their click listener. onClick compares the clicked view with the stored rows,
 * runs the matching action and dismisses the dialog after any click.
 */
public class FeedbackDialog extends ThemedDialog implements View.OnClickListener {

    private int itemColorId;
    private View like = null;
    private View problem = null;
    private View emailDeveloper = null;

    /**
     * Reads itemColorId for the tint, so that field must be set before the first call.
     */
    private void setupButton(Context context, View v, int drawableResId, int textResId) {
        ImageView iconView = (ImageView) v.findViewById(R.id.icon);
        iconView.setImageDrawable(ThemeUtil.getTintDrawable(context, context.getResources().getDrawable(drawableResId), itemColorId, true));
        ((TextView) v.findViewById(R.id.name)).setText(textResId);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(like)) {
            ShareDialog dialog = new ShareDialog();
            dialog.show(getActivity());
        } else if (v.equals(problem)) {
            SupportUtil.openHelp(getActivity());
        } else if (v.equals(emailDeveloper)) {
            SupportUtil.contactSupport(getActivity());
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.feedback_dialog, null, false);
        like = content.findViewById(R.id.like);
        problem = content.findViewById(R.id.problem);
        emailDeveloper = content.findViewById(R.id.email_developer);

        // Set before the setupButton calls below, which read it.
        itemColorId = R.color.primary_text_color;
        setupButton(getActivity(), like, R.drawable.feedback_like, R.string.feedback_dialog_like_text);
        setupButton(getActivity(), problem, R.drawable.feedback_problem, R.string.feedback_dialog_problem_text);

        if (!SubscriptionUtil.getInstance().isSubscriptionActive()) {
            // The hidden row never goes through setupButton, so it has no listener and no tinted
            // icon.
            emailDeveloper.setVisibility(View.GONE);
        } else {
            setupButton(getActivity(), emailDeveloper, R.drawable.feedback_mail, R.string.preference_mailto_developer_title);
        }

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.feedback_dialog_title)
            .setView(content)
            .create();
    }
}
