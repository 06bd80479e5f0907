package com.zenmevia.android.theme.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zenmevia.android.theme.R;

/**
 * A themed screen showing one platform preference fragment under the toolbar.
 */
public abstract class ThemedPreferenceActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_preference_activity);
        initToolbar();
        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.preferenceContainer, retrievePreferenceFragment())
                    .commit();
        }
    }

    protected abstract PreferenceFragment retrievePreferenceFragment();
}
