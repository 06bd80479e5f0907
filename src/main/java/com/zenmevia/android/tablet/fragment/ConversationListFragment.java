package com.zenmevia.android.tablet.fragment;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import com.zenmevia.android.tablet.data.Conversation;

/**
 * A conversation list beside a message pane: one row is the selected one, and the host hears when
 * the selection changes, when the selected row changed or when it left the list.
 */
public abstract class ConversationListFragment extends BaseConversationListFragment {

    public interface Callbacks {
        void onItemSelected(int conversationId);

        void onNothingSelected();

        void onSelectionUpdated();
    }

    /**
     * The host's callbacks, through which every selection passes, so the list knows it.
     */
    protected Callbacks mCallbacks;

    private int selectedId = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final Callbacks host = (Callbacks) activity;
        mCallbacks = new Callbacks() {
            @Override
            public void onItemSelected(int conversationId) {
                selectedId = conversationId;
                host.onItemSelected(conversationId);
            }

            @Override
            public void onNothingSelected() {
                selectedId = 0;
                host.onNothingSelected();
            }

            @Override
            public void onSelectionUpdated() {
                host.onSelectionUpdated();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (selectedId == 0) {
                    return;
                }
                if (positionOf(selectedId) < 0) {
                    mCallbacks.onNothingSelected();
                } else {
                    mCallbacks.onSelectionUpdated();
                }
            }
        });
        if (shouldPreselectPosition() && adapter.getCount() > 0) {
            mCallbacks.onItemSelected((int) adapter.getItemId(0));
        }
    }

    /**
     * Whether the first row is selected when the list shows.
     */
    protected boolean shouldPreselectPosition() {
        return true;
    }

    /**
     * Selects the row above or below the selected one.
     */
    public void navigateThread(boolean up) {
        int position = positionOf(selectedId) + (up ? -1 : 1);
        if (position >= 0 && position < adapter.getCount()) {
            listView.setSelection(position);
            mCallbacks.onItemSelected((int) adapter.getItemId(position));
        }
    }

    /**
     * Brings the selected row into view, e.g. when the keyboard took part of the screen.
     */
    public void checkItemPosition() {
        int position = positionOf(selectedId);
        if (position >= 0) {
            listView.smoothScrollToPosition(position);
        }
    }

    /**
     * The selected conversation, or null when none or a search hit without a stored conversation.
     */
    public Conversation getSelectedConversation() {
        int position = positionOf(selectedId);
        Object item = position < 0 ? null : adapter.getItem(position);
        return item instanceof Conversation ? (Conversation) item : null;
    }

    private int positionOf(int conversationId) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == conversationId) {
                return i;
            }
        }
        return -1;
    }
}
