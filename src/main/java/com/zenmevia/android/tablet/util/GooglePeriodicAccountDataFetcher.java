/*
 * Refreshes the signed-in Google account's email, display name and image URL at most once per
 * configured interval. fetchDataIfNecessary compares the current time with the stored next-fetch
 * time. Once that time has passed, it runs an AsyncTask that gets an OAuth token with
 * GoogleAuthUtil and loads the profile. On completion the next-fetch time is moved forward and the
 * callback receives the new data.
 */
package com.zenmevia.android.tablet.util;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.theme.util.GoogleProfileInfoUtil;
import com.zenmevia.android.theme.util.GoogleProfileInfoUtil.ProfileInfo;

public class GooglePeriodicAccountDataFetcher {

    /**
     * Milliseconds per day times the configured day count, read once when the class loads, so the
     * app context must exist by then; 2 days gives 172,800,000.
     */
    private static final long FETCH_INTERVAL =
        1000 * 60 * 60
            * 24
            * App
                .getContext().getResources()
                .getInteger(R.integer.google_account_fetcher_wait_days);

    public interface OnDataFetchedCallback {
        void onPeriodicGoogleDataRefresh(String newEmail, String userDisplayName,
                String userImageUrl);
    }

    public static void fetchDataIfNecessary(OnDataFetchedCallback callback) {
        long nextFetchDataTime =
            App.getPreferences().getGoogleAccountNextFetchDataTime();
        long now = System.currentTimeMillis();
        if (now > nextFetchDataTime) {
            GooglePeriodicAccountDataFetcher fetcher =
                new GooglePeriodicAccountDataFetcher();
            fetcher.handleFetch(callback);
        }
    }

    /**
     * Moves the stored time forward only when it has already passed, so repeated calls within an
     * interval change nothing. A non-positive interval stores 0, which makes every later check
     * fetch.
     */
    public static void setNextCheckTime() {
        Preferences prefs = App.getPreferences();
        long nextFetchDataTime = prefs.getGoogleAccountNextFetchDataTime();
        long now = System.currentTimeMillis();
        if (now > nextFetchDataTime) {
            long nextTime = FETCH_INTERVAL > 0 ? now + FETCH_INTERVAL : 0;
            prefs.setGoogleAccountNextFetchDataTime(nextTime);
        }
    }

    protected void handleFetch(final OnDataFetchedCallback callback) {
        new AsyncTask<Void, Void, ProfileInfo>() {

            @Override
            protected ProfileInfo doInBackground(Void... params) {
                try {
                    ProfileInfo profileInfo =
                        GoogleProfileInfoUtil.getInfo(GoogleAuthUtil.getToken(
                            App.getContext(), App.getPreferences()
                                .getGoogleAccountName(),
                            "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email"));
                    if (profileInfo == null) {
                        App.debug("on periodic fetch: profile is null");
                    }
                    return profileInfo;
                } catch (Exception e) {
                    App.error(
                        "on periodic fetch: failed to retrieve profile data", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ProfileInfo result) {
                super.onPostExecute(result);
                // Runs whether or not the fetch succeeded, so a failure also waits a full
                // interval; the callback is skipped for a null result.
                setNextCheckTime();
                if (callback != null && result != null) {
                    callback.onPeriodicGoogleDataRefresh(result.getEmail(),
                        result.getDisplayName(), result.getImageUrl());
                }
            }

        }.execute();
    }
}
