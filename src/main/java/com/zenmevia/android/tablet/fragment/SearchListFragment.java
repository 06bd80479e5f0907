package com.zenmevia.android.tablet.fragment;

import android.app.Activity;

import com.zenmevia.android.mirror.util.SearchCacheHelper;
import com.zenmevia.android.tablet.adapter.ConversationsAdapter;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.SearchCache.PartialConversation;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the last search (SearchCacheHelper): the stored conversations that match, then the
 * server's hits, whose ids are negative.
 */
public abstract class SearchListFragment extends ConversationListFragment {

    /**
     * Shows the results again, e.g. once the server's hits came.
     */
    public void showResults() {
        synchronized (adapterSyncObj) {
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
            SearchCacheHelper results = SearchCacheHelper.getInstance();
            List<Conversation> rows = new ArrayList<Conversation>();
            if (results.getLocalResults() != null) {
                for (Conversation conversation : results.getLocalResults()) {
                    if (ConversationsCache.getInstance().getConversation(conversation.getId()) != null) {
                        rows.add(conversation);
                    }
                }
            }
            if (results.getRemoteResults() != null) {
                for (PartialConversation hit : results.getRemoteResults()) {
                    Message last = hit.getMessages().isEmpty() ? null : hit.getMessages().get(hit.getMessages().size() - 1);
                    rows.add(new Conversation(hit.getId(), hit.getMsisdn(), last == null ? "" : last.getBody(),
                            last == null ? 0 : last.getDate(), 0));
                }
            }
            return rows;
        }

        @Override
        public Object getItem(int position) {
            long id = getItemId(position);
            if (id < 0) {
                for (PartialConversation hit : SearchCacheHelper.getInstance().getRemoteResults()) {
                    if (hit.getId() == id) {
                        return hit;
                    }
                }
            }
            return super.getItem(position);
        }
    }
}
