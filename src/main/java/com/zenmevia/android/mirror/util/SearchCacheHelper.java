/*
 * Holds the latest search in memory so it can be shown again: the query text, the patterns that
 * highlight matches, and the local and remote result lists. All state sits in one lazily created
 * instance and stays until removeResults clears every field at once. The lists are stored by
 * reference, so callers share the lists they put.
 */
package com.zenmevia.android.mirror.util;

import com.zenmevia.android.tablet.cache.SearchCache.PartialConversation;
import com.zenmevia.android.tablet.data.Conversation;

import java.util.List;
import java.util.regex.Pattern;

public class SearchCacheHelper {

    private static SearchCacheHelper instance = null;

    private String query;
    private List<Pattern> highlightPatterns;
    private List<Conversation> localConversations;
    private List<PartialConversation> remoteConversations;

    private SearchCacheHelper() {
        query = null;
        highlightPatterns = null;
        localConversations = null;
        remoteConversations = null;
    }

    public static SearchCacheHelper getInstance() {
        if (instance == null) {
            instance = new SearchCacheHelper();
        }

        return instance;
    }

    public List<Pattern> getHighlightPatterns() {
        return highlightPatterns;
    }

    public List<Conversation> getLocalResults() {
        return localConversations;
    }

    public String getQuery() {
        return query;
    }

    public List<PartialConversation> getRemoteResults() {
        return remoteConversations;
    }

    /**
     * A search counts as cached when either result list was stored, even an empty one; the query
     * and the patterns play no part in this check.
     */
    public boolean hasResults() {
        return localConversations != null || remoteConversations != null;
    }

    public void putHighlightPatterns(List<Pattern> patterns) {
        highlightPatterns = patterns;
    }

    public void putLocalResults(List<Conversation> conversations) {
        localConversations = conversations;
    }

    public void putQuery(String query) {
        this.query = query;
    }

    public void putRemoteResults(List<PartialConversation> remoteConversations) {
        this.remoteConversations = remoteConversations;
    }

    public void removeResults() {
        localConversations = null;
        remoteConversations = null;
        highlightPatterns = null;
        query = null;
    }

}
