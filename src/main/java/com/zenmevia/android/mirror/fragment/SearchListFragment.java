/*
 * Search result list that reports the id of a tapped row to its host through mCallbacks and
 * refreshes when update broadcasts arrive. The receiver is registered in onAttach and unregistered
 * in onDetach for the same four update actions as the conversation list. While paused it only sets
 * needUpdate; otherwise it calls adapter.update. Multi-select uses a SearchListMultiChoiceAdapter
 * created lazily, and onActionModeDestroyed clears the selection it left on the list.
 */
package com.zenmevia.android.mirror.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.mirror.adapter.SearchListMultiChoiceAdapter;
import com.zenmevia.android.theme.activity.ThemedActivity;

public class SearchListFragment extends com.zenmevia.android.tablet.fragment.SearchListFragment {

    /**
     * Built on the first request and reused afterwards; it stays null until then.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener;

    private UpdateReceiver updateReceiver = null;

    public SearchListFragment() {
    }

    @Override
    public AbsListView.MultiChoiceModeListener getMultiChoiceListener() {
        if (multiChoiceListener == null) {
            multiChoiceListener = new SearchListMultiChoiceAdapter((ThemedActivity) getActivity(), listView, this);
        }
        return multiChoiceListener;
    }

    @Override
    public void onActionModeDestroyed() {
        if (choiceMultiple) {
            listView.clearChoices();
            // Only attached row views are reset, because clearChoices does not undo their
            // activated look.
            for (int i = 0; i < listView.getChildCount(); i++) {
                listView.getChildAt(i).setActivated(false);
            }
        }
        super.onActionModeDestroyed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateReceiver = new UpdateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmevia.android.tablet.CONVERSATIONS_UPDATED");
        intentFilter.addAction("com.zenmevia.android.tablet.MESSAGES_UPDATED");
        intentFilter.addAction("com.zenmevia.android.tablet.CONTACTS_UPDATED");
        intentFilter.addAction("com.zenmevia.android.tablet.GROUPS_UPDATED");
        getActivity().registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (updateReceiver != null) {
            try {
                // Any exception from unregistering is dropped so that detaching carries on.
                getActivity().unregisterReceiver(updateReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, final long id) {
        // The callback runs later from the list's message queue rather than inside click dispatch,
        // and the base class click handling is skipped entirely.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // The long row id is narrowed to int before it is handed to the host.
                mCallbacks.onItemSelected((int) id);
            }
        });
    }

    @Override
    protected int getDefaultListViewChoiceMode() {
        return ListView.CHOICE_MODE_NONE;
    }

    @Override
    protected boolean shouldPreselectPosition() {
        // No row is selected automatically when the results appear.
        return false;
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (adapterSyncObj) {
                if (paused) {
                    // While paused, no refresh happens and only the flag is recorded under the
                    // shared lock.
                    needUpdate = true;
                } else if (adapter != null) {
                    adapter.update();
                }
            }
        }
    }
}
