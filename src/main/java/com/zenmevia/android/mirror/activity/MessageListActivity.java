package com.zenmevia.android.mirror.activity;

import com.zenmevia.android.tablet.theming.ThemedTabletActivity;

public class MessageListActivity extends ThemedTabletActivity {
}
