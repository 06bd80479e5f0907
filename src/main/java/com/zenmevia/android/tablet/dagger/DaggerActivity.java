package com.zenmevia.android.tablet.dagger;

import android.os.Bundle;

import com.zenmevia.android.tablet.theming.ThemedTabletActivity;

/**
 * An activity that can be dagger injected
 */

public class DaggerActivity extends ThemedTabletActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs after super.onCreate, so injected fields are not yet set while the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState);

        // inject into this activity
        DaggerApp.getApplicationGraph().inject(this);
    }
}
