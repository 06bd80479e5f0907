package com.zenmevia.android.tablet.util;

import android.os.Handler;
import android.os.Looper;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

import org.json.JSONObject;

import java.util.Date;

/**
 * The account's subscription, which the tablet needs. The last known state is kept in the
 * preferences; the server's answer decides.
 */
public class SubscriptionUtil {

    /**
     * The state after asking the server, on the main thread.
     */
    public interface GetSubscriptionCallback {
        /**
         * @param status 1 while active, 0 when not
         * @param expiryDate the end of the subscription, null when none
         * @param credit the account's credit
         */
        void onCallback(int status, Date expiryDate, int credit);
    }

    private static SubscriptionUtil instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SubscriptionUtil getInstance() {
        if (instance == null) {
            instance = new SubscriptionUtil();
        }
        return instance;
    }

    public boolean isSubscriptionActive() {
        return App.getPreferences().isSubscriptionActive();
    }

    /**
     * Asks the server in the background; nothing to ask without credentials.
     */
    public void updateSubscription() {
        if (!App.getApiAuthHandler().hasCredentials()) {
            return;
        }
        new Thread("UpdateSubscription") {
            @Override
            public void run() {
                fetch();
            }
        }.start();
    }

    public void getSubscription(final GetSubscriptionCallback callback) {
        new Thread("GetSubscription") {
            @Override
            public void run() {
                final JSONObject state = fetch();
                mainHandler.post(() -> {
                    long expiry = state.optLong("expiryDate");
                    callback.onCallback(isSubscriptionActive() ? 1 : 0, expiry > 0 ? new Date(expiry) : null,
                            state.optInt("credit"));
                });
            }
        }.start();
    }

    /**
     * Asks the phone to offer the subscription of that type to the user; in the background.
     */
    public void launchSubscription(final int type) {
        new Thread("LaunchSubscription") {
            @Override
            public void run() {
                ApiResponse response = ApiClient.postAuthenticated("subscription/launch", ApiClient.json("type", type));
                if (!response.isOk()) {
                    App.warn("launching the subscription failed: " + response.getErrorCode());
                }
            }
        }.start();
    }

    /**
     * Stores the answer's state; an unanswered question leaves the known state.
     */
    private JSONObject fetch() {
        ApiResponse response = ApiClient.postAuthenticated("subscription/get", new JSONObject());
        if (response.isOk()) {
            App.getPreferences().setSubscriptionActive((response.getData().optInt("status") & 1) != 0);
        }
        return response.getData();
    }
}
