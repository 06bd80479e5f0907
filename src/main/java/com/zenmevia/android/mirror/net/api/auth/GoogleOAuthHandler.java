/*
 * Supplies the base Google OAuth handler with the token stored in MirrorPreferences, and on reset
 * clears that stored token by writing null.
 */
package com.zenmevia.android.mirror.net.api.auth;

import com.zenmevia.android.mirror.util.MirrorPreferences;
import com.zenmevia.android.tablet.net.api.auth.BaseGoogleOAuthHandler;

public class GoogleOAuthHandler extends BaseGoogleOAuthHandler {

    @Override
    protected String getOauthToken() {
        return MirrorPreferences.getInstance().getOauthToken();
    }

    @Override
    protected String getRefreshToken() {
        return MirrorPreferences.getInstance().getOauthToken();
    }

    @Override
    protected void resetOauthToken() {
        MirrorPreferences.getInstance().setOauthToken(null);
    }
}
