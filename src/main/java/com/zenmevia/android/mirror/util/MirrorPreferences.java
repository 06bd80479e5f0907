/*
 * Keeps the mirror app's OAuth token and tutorial-shown flag in a private SharedPreferences file
 * named mirrorPreferences, reached through a lazily created shared instance. Each setter writes
 * through commit, so the value is on disk when the setter returns.
 */
package com.zenmevia.android.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zenmevia.android.tablet.App;

public class MirrorPreferences {

    private static MirrorPreferences instance;

    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String TUTORIAL_SHOWN = "tutorial_shown";

    private SharedPreferences preferences = null;

    public MirrorPreferences() {
        // App's static context must already be set, so this must not run before App has started.
        preferences = App.getContext().getSharedPreferences("mirrorPreferences", Context.MODE_PRIVATE);
    }

    public static MirrorPreferences getInstance() {
        if (instance == null) {
            instance = new MirrorPreferences();
        }

        return instance;
    }

    public String getOauthToken() {
        // Returns null when no token was stored, and also after setOauthToken(null), since putting
        // null removes the key.
        return preferences.getString(OAUTH_TOKEN, null);
    }

    public boolean isTutorialShown() {
        return preferences.getBoolean(TUTORIAL_SHOWN, false);
    }

    public void setOauthToken(String oauthToken) {
        Editor editor = preferences.edit();
        editor.putString(OAUTH_TOKEN, oauthToken);
        editor.commit();
    }

    public void setTutorialShown(boolean shown) {
        Editor editor = preferences.edit();
        editor.putBoolean(TUTORIAL_SHOWN, shown);
        editor.commit();
    }

}
