package com.zenmevia.android.tablet.net.api.auth;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.util.Preferences;

/**
 * Signs the tablet in to the API server. The credentials (number and password) are stored in the
 * preferences; the session lives in memory, so each process signs in again when it first needs to.
 * Subclasses are made by reflection from R.array.auth_handler_classes and need a public no-argument
 * constructor.
 */
public abstract class ApiAuthHandler {

    private volatile String authToken;

    public boolean hasCredentials() {
        Preferences preferences = App.getPreferences();
        return preferences.getMsisdn() != null && preferences.getPassword() != null;
    }

    public boolean isAuthenticated() {
        return authToken != null;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Signs in with the stored credentials; blocks. 0 ok, 101 wrong credentials, 99 unreachable.
     */
    public int authenticate() {
        Preferences preferences = App.getPreferences();
        if (preferences.getMsisdn() == null || preferences.getPassword() == null) {
            return 101;
        }
        return login(preferences.getMsisdn(), preferences.getPassword());
    }

    /**
     * Signs in with a number and a password and stores them when they are right; blocks.
     */
    public int login(String msisdn, String password) {
        ApiResponse response = ApiClient.post("user/login", ApiClient.json("msisdn", msisdn, "password", password));
        if (response.isOk()) {
            App.getPreferences().setMsisdnPassword(response.getData().optString("msisdn"), password);
            startSession(response);
        }
        return response.getErrorCode();
    }

    public String getCountryCode() {
        return App.getPreferences().getCountryCode();
    }

    public void signOut() {
        authToken = null;
    }

    protected void startSession(ApiResponse response) {
        App.getPreferences().setCountryCode(response.getData().optString("countryCode"));
        authToken = response.getData().optString("authToken");
    }
}
