package com.zenmevia.android.tablet.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.theming.ThemedDialog;

/**
 * Recommends the app: shows the text to be shared, and Share hands it to an app the user picks.
 */
public class ShareDialog extends ThemedDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The store's web address, as PlayStoreReviewDialog uses: any recipient can open it.
        final String text = getString(R.string.share_dialog_text,
                "https://market.android.com/details?id=" + getActivity().getPackageName());
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.share_dialog_title)
            .setMessage(text)
            .setNegativeButton(R.string.button_cancel_text, null)
            .setPositiveButton(R.string.share_dialog_button_text, (dialog, which) -> {
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(send, getString(R.string.share_dialog_title)));
            })
            .create();
    }
}
