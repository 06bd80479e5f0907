/*
 * Shows the conversation list, opens a conversation's messages when a row is tapped, and refreshes
 * the list when update broadcasts arrive. A receiver is registered in onAttach and unregistered in
 * onDetach for four update actions. Under the inherited adapterSyncObj lock, the receiver
 * refreshes the adapter, or only sets needUpdate while the fragment is paused. Multi-select uses a
 * ConversationMultiChoiceListener that is created lazily; finishOutstandingActionMode can close
 * it, and onActionModeDestroyed clears the selection it left on the list.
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

import com.zenmevia.android.mirror.activity.MessageListActivity;
import com.zenmevia.android.mirror.adapter.ConversationMultiChoiceListener;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.fragment.BaseConversationListFragment;
import com.zenmevia.android.theme.activity.ThemedActivity;

public class ConversationListFragment extends BaseConversationListFragment {

    /**
     * Created on the first call to getMultiChoiceListener and reused afterwards, so it stays null
     * until multi-select has been requested.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener;

    private UpdateReceiver updateReceiver = null;

    @Override
    public void finishOutstandingActionMode() {
        // Casting null is allowed, so before the listener exists this call does nothing.
        ConversationMultiChoiceListener multiChoiceListener = (ConversationMultiChoiceListener) this.multiChoiceListener;
        if (multiChoiceListener != null) {
            multiChoiceListener.finish();
        }
    }

    @Override
    public AbsListView.MultiChoiceModeListener getMultiChoiceListener() {
        if (multiChoiceListener == null) {
            multiChoiceListener = new ConversationMultiChoiceListener((ThemedActivity) getActivity(), listView, this);
        }
        return multiChoiceListener;
    }

    @Override
    public void onActionModeDestroyed() {
        if (choiceMultiple) {
            listView.clearChoices();
            // Only row views currently attached to the list are reset, because clearChoices alone
            // leaves their activated look in place.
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
        // The receiver is registered on the host activity, so it listens from attach until detach
        // rather than only while the view is shown.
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // This is the same lock the receiver holds while it updates the adapter, so the item at
        // this position is not read while a refresh is running.
        synchronized (adapterSyncObj) {
            Conversation conversation = (Conversation) adapter.getItem(position);

            Intent intent = new Intent(getActivity(), MessageListActivity.class);
            intent.putExtra("msisdn", conversation.getMsisdn());

            getActivity().startActivity(intent);
        }
    }

    @Override
    protected int getDefaultListViewChoiceMode() {
        return ListView.CHOICE_MODE_NONE;
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (adapterSyncObj) {
                if (paused) {
                    // While the fragment is paused, the adapter is left untouched and only the
                    // flag is recorded.
                    needUpdate = true;
                } else if (adapter != null) {
                    // scroll to the top when a new message arrived
                    boolean scroll = "com.zenmevia.android.tablet.MESSAGES_UPDATED".equals(intent.getAction())
                            && intent.getBooleanExtra("new_message", false);

                    adapter.update();
                    // The progress view is hidden only when the sender sets load_finished; other
                    // updates leave it as it is.
                    if (intent.getBooleanExtra("load_finished", false)) {
                        progress.setVisibility(View.GONE);
                    }
                    // For example, MESSAGES_UPDATED with new_message true scrolls to row 0 after
                    // the refresh, while the same extra on CONVERSATIONS_UPDATED does not scroll.
                    if (scroll) {
                        listView.setSelection(0);
                    }
                }
            }
        }
    }
}
