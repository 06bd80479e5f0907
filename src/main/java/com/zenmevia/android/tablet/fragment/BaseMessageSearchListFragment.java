package com.zenmevia.android.tablet.fragment;

import com.zenmevia.android.tablet.cache.SearchCache;

import java.util.List;
import java.util.regex.Pattern;

public class BaseMessageSearchListFragment extends BaseMessageListFragment {

    protected SearchCache.PartialConversation conversation;

    public int getCorrectConversationId() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setPartialConversation(SearchCache.PartialConversation partialConversation, List<Pattern> searchPatterns) {
        throw new UnsupportedOperationException("not yet");
    }

    public void checkAllowedState() {
        throw new UnsupportedOperationException("not yet");
    }

    public void updateMessages() {
        throw new UnsupportedOperationException("not yet");
    }
}
