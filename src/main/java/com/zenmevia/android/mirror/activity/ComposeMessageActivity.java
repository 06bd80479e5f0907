package com.zenmevia.android.mirror.activity;

import com.zenmevia.android.tablet.theming.ThemedTabletActivity;

public class ComposeMessageActivity extends ThemedTabletActivity {

    protected boolean launchedFromWidget() {
        throw new UnsupportedOperationException("not yet");
    }
}
