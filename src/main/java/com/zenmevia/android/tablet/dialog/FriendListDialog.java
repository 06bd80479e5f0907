/*
 * Shows a friend list with a progress bar while data loads. Loading starts only after the dialog
 * appears: onShow runs friendList.loadData on a new thread, and the view reports back through
 * onRefreshFinished, which hides the progress bar, refreshes the list and reveals it. Selecting a
 * friend simply dismisses the dialog.
 */
package com.zenmevia.android.tablet.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.theming.ThemedDialog;
import com.zenmevia.android.tablet.view.FriendListView;

public class FriendListDialog extends ThemedDialog implements FriendListView.Callback,
    DialogInterface.OnShowListener {

    private FriendListView friendList;
    private ProgressBar progress;

    public FriendListDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.friend_list_dialog, null,
            false);
        friendList = (FriendListView) content.findViewById(R.id.friendList);
        friendList.setCallback(this);
        progress = (ProgressBar) content.findViewById(R.id.progress);

        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.friend_list_title)
            .setView(content)
            .create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onFriendSelected(String msisdn) {
        dismiss();
    }

    @Override
    public void onRefreshFinished() {
        // This callback may arrive on the loading thread, so the view changes are posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                friendList.refresh();
                friendList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Loading runs off the main thread so that showing the dialog is not blocked while the
        // data loads.
        new Thread() {
            @Override
            public void run() {
                friendList.loadData();
            }
        }.start();
    }
}
