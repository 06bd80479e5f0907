package com.zenmevia.android.tablet.util;

import android.app.Activity;
import android.view.Menu;

import com.zenmevia.android.tablet.fragment.ConversationListFragment;

public class MenuHelper {

    public static void initConversationListMenuTablet(Activity activity, Menu menu, ConversationListFragment listFragment) {
        throw new UnsupportedOperationException("not yet");
    }

    public static void prepareConversationListMenuTablet(Menu menu, ConversationListFragment listFragment,
            boolean hasMessagePane, boolean attachmentsAllowed) {
        throw new UnsupportedOperationException("not yet");
    }
}
