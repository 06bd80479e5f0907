/*
 * Turns a numeric result code into an alert dialog builder with a matching message and buttons,
 * and can show it. Both create methods delegate to one private setup that sets the title, a
 * default OK button and a per-code message. The show methods call them, skip a null builder and
 * log the window error raised when the context's activity is gone. Codes the switch does not list
 * get a general message that includes the code.
 */
package com.zenmevia.android.tablet.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;

public class AlertUtil {
    public static AlertDialog.Builder createDialog(final Context context, int code,
            int titleResourceId) {
        return setErrorDataOnDialog(new AlertDialog.Builder(context), context,
            code, titleResourceId);
    }

    public static AlertDialog.Builder createUnthemedDialog(final Context context,
            final int code, final int titleResourceId) {
        return setErrorDataOnDialog(new AlertDialog.Builder(context), context, code,
            titleResourceId);
    }

    /**
     * Returns null for code 307 so callers can tell that no dialog is wanted; every other code
     * yields the passed builder, ready to show.
     */
    private static AlertDialog.Builder setErrorDataOnDialog(AlertDialog.Builder builder,
            final Context context, int code,
            int titleResourceId) {
        builder.setTitle(titleResourceId);
        // Default OK button; UNAVAILABLE replaces it with a settings button.
        builder.setPositiveButton(android.R.string.ok, null);

        switch(code) {
        case 107:
            builder.setMessage(R.string.alert_msisdn_not_exists_text);
            break;
        case 500:
        case 501:
            builder.setMessage(R.string.alert_msisdn_invalid_text);
            break;
        case 101:
            builder.setMessage(R.string.alert_credentials_wrong_text);
            // After a wrong-credentials alert is dismissed, the user is signed out and sent to
            // login; CLEAR_TOP with SINGLE_TOP reuses a login activity already in the task and
            // drops the activities above it.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AccountUtil.signOut();
                    Intent intent = App.getLoginIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            });
            break;
        case 109:
            builder.setMessage(R.string.alert_login_blocked_text);
            break;
        case 102:
            builder.setMessage(R.string.alert_password_format_wrong_text);
            break;
        case 203:
            builder.setMessage(R.string.alert_recipients_over_limit_text);
            break;
        case 202:
            builder.setMessage(R.string.alert_not_enough_credit_text);
            break;
        case 1000:
            builder.setMessage(R.string.alert_no_group_member_text);
            break;
        case 307:
            // no dialog for this code
            return null;
        // For this code the OK button is replaced by a settings button and a cancel button is
        // added; a missing settings activity is logged instead of crashing.
        case ApiClient.UNAVAILABLE:
            builder.setMessage(R.string.alert_service_unavailable_text);
            builder.setPositiveButton(R.string.button_settings_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent settingsIntent = App.getIntentSystemSettings();
                        context.startActivity(settingsIntent);
                    } catch (ActivityNotFoundException e) {
                        App.error("failed to open settings", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            break;
        default:
            // Unlisted codes land here; the code is passed as a format argument to the general
            // text.
            builder.setMessage(context.getString(R.string.alert_general_text, code));
        }

        return builder;
    }

    /**
     * Shows nothing when the builder is null; a BadTokenException, which the window manager raises
     * when the activity's window is no longer valid, is logged as a warning instead of
     * propagating.
     */
    public static void showDialog(final Context context, final int code,
            final int titleResourceId) {
        AlertDialog.Builder builder = createDialog(context, code, titleResourceId);
        if (builder != null) {
            try {
                builder.show();
            } catch (WindowManager.BadTokenException e) {
                App.warn("Activity no longer running. Not showing dialog");
            }
        }
    }

    public static void showUnthemedDialog(final Context context, final int code,
            final int titleResourceId) {
        AlertDialog.Builder builder = createUnthemedDialog(context, code, titleResourceId);
        if (builder != null) {
            try {
                builder.show();
            } catch (WindowManager.BadTokenException e) {
                App.warn("Activity no longer running. Not showing dialog");
            }
        }
    }
}
