package com.zenmevia.android.tablet.activity;

import com.zenmevia.android.tablet.cache.SearchCache;
import com.zenmevia.android.tablet.fragment.ConversationListFragment;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;

import java.util.List;
import java.util.regex.Pattern;

public class BaseSearchActivity extends ThemedTabletActivity {

    protected ConversationListFragment listFragment;
    protected List<Pattern> highlightPatterns;

    protected SearchCache.PartialConversation getPartialConversation(int id) {
        throw new UnsupportedOperationException("not yet");
    }
}
