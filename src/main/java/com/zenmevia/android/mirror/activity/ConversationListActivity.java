package com.zenmevia.android.mirror.activity;

import com.zenmevia.android.tablet.theming.ThemedTabletActivity;

public class ConversationListActivity extends ThemedTabletActivity {

    protected boolean finishTask() {
        throw new UnsupportedOperationException("not yet");
    }
}
