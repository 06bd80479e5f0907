package com.zenmevia.android.tablet.adapter;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.tablet.cache.SearchCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The action mode of a conversation list while rows are checked: shows how many, and deletes the
 * checked conversations after the callback asks. It ends when no row is checked any more, or when the
 * delete question closes.
 */
public class ConversationMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    public interface Callback {
        void onActionModeDestroyed();

        void onDeleteConversations(List<Integer> conversationIds, List<Integer> groupIds, FinishCallback callback);
    }

    public interface FinishCallback {
        void onFinished();
    }

    protected ListView conversationList;
    private final Callback callback;
    private ActionMode actionMode;

    public ConversationMultiChoiceListener(ThemedActivity activity, ListView conversationList, Callback callback) {
        this.conversationList = conversationList;
        this.callback = callback;
    }

    public void finish() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Whether remote search hits are checked, which cannot be deleted here.
     */
    public boolean hasPartialConversationsChecked() {
        for (Object item : getCheckedItems()) {
            if (item instanceof SearchCache.PartialConversation) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.conversation_list_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.deleteConversation) {
            return false;
        }
        List<Integer> conversationIds = new ArrayList<Integer>();
        List<Integer> groupIds = new ArrayList<Integer>();
        for (Object checked : getCheckedItems()) {
            if (checked instanceof Conversation) {
                Conversation conversation = (Conversation) checked;
                conversationIds.add(conversation.getId());
                if (Contact.isGroupChat(conversation.getMsisdn())) {
                    groupIds.add(Contact.getGroupId(conversation.getMsisdn()));
                }
            }
        }
        callback.onDeleteConversations(conversationIds, groupIds, this::finish);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        callback.onActionModeDestroyed();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        int count = conversationList.getCheckedItemCount();
        if (count == 0) {
            mode.finish();
        } else {
            mode.setTitle(String.valueOf(count));
        }
    }

    private List<Object> getCheckedItems() {
        List<Object> items = new ArrayList<Object>();
        SparseBooleanArray checked = conversationList.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                items.add(conversationList.getAdapter().getItem(checked.keyAt(i)));
            }
        }
        return items;
    }
}
