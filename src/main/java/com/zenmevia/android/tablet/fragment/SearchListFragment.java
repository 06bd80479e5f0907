/*
 * Builds the search screen's result list from the host activity's results: local conversations
 * still in the cache come first, then server hits turned into rows with negative ids. showResults
 * reloads the adapter, and getItem maps a negative id back to the activity's PartialConversation.
 * The host activity must be a BaseSearchActivity, since the adapter casts it.
 */
package com.zenmevia.android.tablet.fragment;

import android.app.Activity;

import com.zenmevia.android.tablet.activity.BaseSearchActivity;
import com.zenmevia.android.tablet.adapter.ConversationsAdapter;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.SearchCache.PartialConversation;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the screen's search: the stored conversations that match, then the server's hits,
 * whose ids are negative.
 */
public abstract class SearchListFragment extends ConversationListFragment {

    /**
     * Shows the results again, e.g. once the server's hits came.
     */
    public void showResults() {
        synchronized (adapterSyncObj) {
            // Before ensureAdapter has run the adapter is null, and the call does nothing.
            if (adapter != null) {
                adapter.update();
            }
        }
    }

    @Override
    protected void ensureAdapter() {
        adapter = new SearchResultsAdapter(getActivity());
    }

    private static class SearchResultsAdapter extends ConversationsAdapter {

        SearchResultsAdapter(Activity activity) {
            super(activity);
        }

        /**
         * Local results that were deleted meanwhile drop out; a remote hit shows its newest message.
         */
        @Override
        protected List<Conversation> loadConversations() {
            BaseSearchActivity search = (BaseSearchActivity) activity;
            List<Conversation> rows = new ArrayList<Conversation>();
            if (search.getLocalResults() != null) {
                for (Conversation conversation : search.getLocalResults()) {
                    // Looks up each local result by id, so conversations deleted after the search
                    // no longer show.
                    if (ConversationsCache.getInstance().getConversation(conversation.getId()) != null) {
                        rows.add(conversation);
                    }
                }
            }
            if (search.getRemoteResults() != null) {
                for (PartialConversation hit : search.getRemoteResults()) {
                    // The hit's last message gives the row's snippet and date; a hit with no
                    // messages gets "" and 0.
                    Message last = hit.getMessages().isEmpty() ? null : hit.getMessages().get(hit.getMessages().size() - 1);
                    // The row keeps the hit's negative id, which getItem uses to find the hit
                    // again.
                    rows.add(new Conversation(hit.getId(), hit.getMsisdn(), last == null ? "" : last.getBody(),
                            last == null ? 0 : last.getDate(), 0));
                }
            }
            return rows;
        }

        @Override
        public Object getItem(int position) {
            long id = getItemId(position);
            // For id -3 this asks the activity for partial conversation -3; an id of 0 or more, or
            // a hit the activity no longer returns, falls back to the plain row.
            PartialConversation hit = id < 0 ? ((BaseSearchActivity) activity).getPartialConversation((int) id) : null;
            return hit != null ? hit : super.getItem(position);
        }
    }
}
