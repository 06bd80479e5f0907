package com.zenmevia.android.tablet.fragment;

import com.zenmevia.android.tablet.data.Conversation;

public abstract class ConversationListFragment extends BaseConversationListFragment {

    public interface Callbacks {
        void onItemSelected(int conversationId);

        void onNothingSelected();

        void onSelectionUpdated();
    }

    protected Callbacks mCallbacks;

    protected boolean shouldPreselectPosition() {
        throw new UnsupportedOperationException("not yet");
    }

    public void navigateThread(boolean up) {
        throw new UnsupportedOperationException("not yet");
    }

    public void checkItemPosition() {
        throw new UnsupportedOperationException("not yet");
    }

    public Conversation getSelectedConversation() {
        throw new UnsupportedOperationException("not yet");
    }
}
