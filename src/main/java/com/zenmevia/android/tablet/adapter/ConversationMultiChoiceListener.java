package com.zenmevia.android.tablet.adapter;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.theme.activity.ThemedActivity;

import java.util.List;

public class ConversationMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    public interface Callback {
        void onActionModeDestroyed();

        void onDeleteConversations(List<Integer> conversationIds, List<Integer> groupIds, FinishCallback callback);
    }

    public interface FinishCallback {
        void onFinished();
    }

    protected ListView conversationList;

    public ConversationMultiChoiceListener(ThemedActivity activity, ListView conversationList, Callback callback) {
        this.conversationList = conversationList;
    }

    public void finish() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean hasPartialConversationsChecked() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        throw new UnsupportedOperationException("not yet");
    }
}
