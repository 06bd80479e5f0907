package com.zenmevia.android.tablet.activity;

import android.app.SearchManager;
import android.os.Bundle;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.fragment.SearchListFragment;
import com.zenmevia.android.mirror.util.SearchCacheHelper;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.SearchCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.fragment.ConversationListFragment;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.tablet.util.ContactDisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Searches for the query of the intent: the stored conversations whose name, number or last
 * message holds it, and the server's messages that hold it. Each screen shows its own results; they
 * also go to SearchCacheHelper, so that a screen made again for the same query shows them without
 * searching again. A new screen searches anew.
 */
public class BaseSearchActivity extends ThemedTabletActivity {

    protected ConversationListFragment listFragment;
    protected List<Pattern> highlightPatterns;
    private List<Conversation> localResults;
    private List<SearchCache.PartialConversation> remoteResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        initToolbar();

        final String query = getIntent().getStringExtra(SearchManager.QUERY);
        setTitle(query);
        final SearchCacheHelper results = SearchCacheHelper.getInstance();
        if (savedInstanceState == null || !results.hasResults() || !String.valueOf(query).equals(results.getQuery())) {
            results.removeResults();
            results.putQuery(query);
            results.putHighlightPatterns(patterns(query));
            results.putLocalResults(searchLocal(query));
            new Thread("Search") {
                @Override
                public void run() {
                    final List<SearchCache.PartialConversation> remote = SearchCache.search(query);
                    runOnUiThread(() -> {
                        remoteResults = remote;
                        // unless a later search took its place
                        if (results.getLocalResults() == localResults) {
                            results.putRemoteResults(remote);
                        }
                        ((com.zenmevia.android.tablet.fragment.SearchListFragment) listFragment).showResults();
                    });
                }
            }.start();
        } else {
            remoteResults = results.getRemoteResults();
        }
        highlightPatterns = results.getHighlightPatterns();
        localResults = results.getLocalResults();

        listFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.search_list);
        if (listFragment == null) {
            listFragment = new SearchListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.search_list, listFragment).commit();
        }
    }

    public List<Conversation> getLocalResults() {
        return localResults;
    }

    public List<SearchCache.PartialConversation> getRemoteResults() {
        return remoteResults;
    }

    /**
     * A remote hit of this screen's results by its (negative) id.
     */
    public SearchCache.PartialConversation getPartialConversation(int id) {
        for (SearchCache.PartialConversation hit : remoteResults) {
            if (hit.getId() == id) {
                return hit;
            }
        }
        return null;
    }

    private static List<Conversation> searchLocal(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<Conversation> found = new ArrayList<Conversation>();
        for (Conversation conversation : ConversationsCache.getInstance().getConversations()) {
            String haystack = ContactDisplayUtil.getDisplayDetails(conversation).getDisplayName() + " "
                    + conversation.getMsisdn() + " " + conversation.getSnippet();
            if (haystack.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(conversation);
            }
        }
        return found;
    }

    /**
     * One pattern per word of the query, to mark in the messages.
     */
    private static List<Pattern> patterns(String query) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String word : query.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                patterns.add(Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE));
            }
        }
        return patterns;
    }
}
