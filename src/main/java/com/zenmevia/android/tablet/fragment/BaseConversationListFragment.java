/*
 * Shows a list of conversations through a ConversationsAdapter, and subclasses supply the layout,
 * the default choice mode and the multi-choice listener. A long press puts both the list and the
 * adapter into modal multi-select. onActionModeDestroyed switches both back, and the
 * choiceMultiple flag keeps these two transitions paired. Pull-to-refresh and refresh(boolean) run
 * the cache updates on a background thread, then stop the spinner on the UI thread. onCreateView
 * must run before onViewCreated, because it looks up listView, progress, the hint and the refresh
 * container that the later methods use.
 */
package com.zenmevia.android.tablet.fragment;

import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.adapter.ConversationMultiChoiceListener;
import com.zenmevia.android.tablet.adapter.ConversationsAdapter;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.dialog.ContactDetailSheet;

import java.util.List;

/**
 * Displays a conversation list.
 */
public abstract class BaseConversationListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener, ConversationMultiChoiceListener.Callback,
        ConversationsAdapter.AvatarClickedCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays null until ensureAdapter runs in onViewCreated, so onConfigurationChanged and onResume
     * check for null first.
     */
    protected ConversationsAdapter adapter = null;
    /**
     * True while the list is in the modal multi-select started by a long press. It guards both
     * onItemLongClick and onActionModeDestroyed.
     */
    protected boolean choiceMultiple = false;
    protected SwipeRefreshLayout swipeToRefresh = null;

    protected ListView listView = null;
    protected final Object adapterSyncObj = new Object();
    protected boolean paused = false;

    /**
     * Read only in onResume: when true, the next resume calls adapter.update() instead of just
     * notifyDataSetChanged(), then clears the flag.
     */
    protected boolean needUpdate = false;
    /**
     * Picks forceUpdateConversations over updateConversations for the next refresh. refresh(force)
     * sets it and the refresh thread clears it.
     */
    protected boolean forceUpdate = false;

    protected View progress = null;
    protected View noConversationsHint = null;

    protected abstract int getDefaultListViewChoiceMode();

    public abstract AbsListView.MultiChoiceModeListener getMultiChoiceListener();

    /**
     * Subclasses may override this to supply another adapter, but it must leave adapter non-null,
     * because onViewCreated calls getCount() on it right away.
     */
    protected void ensureAdapter() {
        adapter = new ConversationsAdapter(getActivity());
    }

    protected int getFragmentLayoutId() {
        return R.layout.fragment_conversation_list;
    }

    public void finishOutstandingActionMode() {
        // can be implemented
    }

    @Override
    public void onActionModeDestroyed() {
        // Reverts only when a long press turned multi-select on, so a repeated destroy callback
        // does nothing.
        if (choiceMultiple) {
            adapter.setMultiSelect(false);
            choiceMultiple = false;

            listView.setChoiceMode(getDefaultListViewChoiceMode());
        }
    }

    @Override
    public void onAvatarClicked(Conversation conversation) {
        ContactDetailSheet.showContactSheet(getActivity(), conversation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can arrive before onViewCreated has created the adapter.
        if (adapter != null) {
            adapter.onConfigurationUpdated();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentLayoutId(), container, false);
        progress = v.findViewById(R.id.progress);
        noConversationsHint = v.findViewById(R.id.no_conversations);

        swipeToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_container);
        // Makes the pull gesture call onRefresh on this fragment.
        swipeToRefresh.setOnRefreshListener(this);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.tertiary_text_color));

        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onDeleteConversations(List<Integer> conversationIds, List<Integer> groupIds,
            final ConversationMultiChoiceListener.FinishCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dlgContent = inflater.inflate(R.layout.delete_conversation_dialog, null, false);
        final CheckBox checkbox = (CheckBox) dlgContent.findViewById(R.id.checkbox);
        // The leave-groups checkbox appears only when the selection contains groups.
        checkbox.setVisibility(groupIds.isEmpty() ? View.GONE : View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_conversations_dialog_title);
        builder.setView(dlgContent);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            // The conversations are deleted whatever the checkbox says. Groups are left only when
            // the box is ticked, after the List<Integer> is copied into the int[] that leaveGroups
            // takes.
            ConversationsCache.getInstance().deleteConversations(conversationIds);
            if (checkbox.isChecked() && groupIds.size() > 0) {
                int[] groupIdArray = new int[groupIds.size()];
                for (int i = 0; i < groupIds.size(); i++) {
                    groupIdArray[i] = groupIds.get(i);
                }

                GroupsCache.getInstance().leaveGroups(groupIdArray, true, null);
            }
        }
        );
        builder.setNegativeButton(android.R.string.no, null);
        // callback.onFinished runs whenever the dialog closes: Yes, No, back or a touch outside it.
        builder.setOnDismissListener(dialog -> callback.onFinished());
        builder.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Multi-select starts only on the first long press, and returning true consumes that
        // press. Once multi-select is on, it returns false so the list handles the press itself.
        if (!choiceMultiple) {
            adapter.setMultiSelect(true);

            choiceMultiple = true;
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            // In CHOICE_MODE_MULTIPLE_MODAL, checking a row starts the action mode with the
            // pressed row already selected.
            listView.setItemChecked(position, true);

            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRefresh() {
        // Each call starts its own thread, so the conversation, friend and group updates never
        // block the UI thread.
        new Thread() {
            @Override
            public void run() {
                if (forceUpdate) {
                    ConversationsCache.getInstance().forceUpdateConversations();
                } else {
                    ConversationsCache.getInstance().updateConversations();
                }
                // Cleared after use so that one forced refresh does not make later pull refreshes
                // forced as well.
                forceUpdate = false;

                ContactsCache.getInstance().updateFriends();
                GroupsCache.getInstance().update(true);

                // setRefreshing is a view call, so it is posted back to the UI thread rather than
                // run on this worker.
                swipeToRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeToRefresh.setRefreshing(false);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (adapter != null) {
            // Refreshes the adapter's configuration first, then does a full update if one was
            // flagged while away, otherwise only a redraw.
            adapter.onConfigurationUpdated();
            if (needUpdate) {
                adapter.update();
                needUpdate = false;
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The choice mode and both listeners are set before the adapter is attached.
        listView.setChoiceMode(getDefaultListViewChoiceMode());
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(getMultiChoiceListener());

        ensureAdapter();
        setListAdapter(adapter);
        // Each branch hides the progress view; an empty adapter also shows the no-conversations
        // hint.
        if (adapter.getCount() > 0) {
            progress.setVisibility(View.GONE);
        }
        if (adapter.getCount() == 0) {
            progress.setVisibility(View.GONE);
            noConversationsHint.setVisibility(View.VISIBLE);
        }

        adapter.setCallback(this);

        // Keeps the hint in step with every data change. For example, if deleting the last
        // conversation drops the count to 0, the hint appears.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                noConversationsHint.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the spinner at once, since the thread's posted runnable is what turns it off. It
     * stores the force flag before onRefresh, whose thread reads it.
     */
    public void refresh(boolean force) {
        swipeToRefresh.setRefreshing(true);
        forceUpdate = force;
        onRefresh();
    }
}
