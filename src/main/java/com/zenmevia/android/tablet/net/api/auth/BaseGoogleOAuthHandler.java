package com.zenmevia.android.tablet.net.api.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in with a Google account: the browser shows Google's sign-in page, which redirects back to
 * the login screen with a code; the code is exchanged for tokens, and the access token signs in to
 * the API server. The refresh token, kept by the subclass, signs in again later. A plain number and
 * password sign-in works as in the base class.
 */
public abstract class BaseGoogleOAuthHandler extends ApiAuthHandler {

    /**
     * Results of getTokenFromCode, on the main thread; onCompleted comes last.
     */
    public interface GetTokenCallback {
        void onCompleted();

        void onExchangeFailed();

        void onIoError();

        void onTokenReceived(String refreshToken, String accessToken);
    }

    protected abstract String getOauthToken();

    protected abstract String getRefreshToken();

    protected abstract void resetOauthToken();

    public static void requestSignIn(Activity activity) {
        String redirectUri = redirectUri(activity);
        try {
            Uri uri = Uri.parse(App.getPreferences().getGoogleOAuthBaseUrl() + "authorize?redirect_uri="
                    + URLEncoder.encode(redirectUri, "UTF-8"));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void getTokenFromCode(final String code, final GetTokenCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final JSONObject tokens = requestTokens("grant_type=authorization_code&code="
                            + URLEncoder.encode(code, "UTF-8"));
                    if (tokens == null) {
                        result = callback::onExchangeFailed;
                    } else {
                        result = () -> callback.onTokenReceived(tokens.optString("refresh_token"),
                                tokens.optString("access_token"));
                    }
                } catch (IOException e) {
                    App.error("token exchange failed", e);
                    result = callback::onIoError;
                }
                final Runnable outcome = result;
                mainHandler.post(() -> {
                    outcome.run();
                    callback.onCompleted();
                });
            }
        }.start();
    }

    /**
     * The token endpoint's answer, or null when it refuses the grant.
     */
    private static JSONObject requestTokens(String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                App.getPreferences().getGoogleOAuthBaseUrl() + "token").openConnection();
        try {
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONObject(ApiClient.read(connection.getInputStream()));
        } catch (JSONException e) {
            throw new IOException("malformed token answer", e);
        } finally {
            connection.disconnect();
        }
    }

    private static String redirectUri(Context context) {
        return context.getString(R.string.google_oauth_scheme) + "://" + context.getString(R.string.google_oauth_host);
    }

    @Override
    public boolean hasCredentials() {
        return super.hasCredentials() || getOauthToken() != null;
    }

    /**
     * With a stored password as in the base class, else with a new access token for the stored
     * refresh token.
     */
    @Override
    public int authenticate() {
        if (super.hasCredentials() || getRefreshToken() == null) {
            return super.authenticate();
        }
        try {
            JSONObject tokens = requestTokens("grant_type=refresh_token&refresh_token="
                    + URLEncoder.encode(getRefreshToken(), "UTF-8"));
            return tokens == null ? 101 : login(tokens.optString("access_token"));
        } catch (IOException e) {
            App.error("token refresh failed", e);
            return ApiClient.UNAVAILABLE;
        }
    }

    /**
     * Signs in with a Google access token; blocks. 1101 when the Google account is not connected to
     * an account yet.
     */
    public int login(String accessToken) {
        ApiResponse response = ApiClient.post("user/login/google", ApiClient.json("accessToken", accessToken));
        if (response.isOk()) {
            App.getPreferences().setMsisdnPassword(response.getData().optString("msisdn"), null);
            startSession(response);
        }
        return response.getErrorCode();
    }

    /**
     * Connects the Google account to the signed-in account; blocks.
     */
    public int connect(String accessToken) {
        return ApiClient.postAuthenticated("user/connect/google", ApiClient.json("accessToken", accessToken))
                .getErrorCode();
    }

    @Override
    public void signOut() {
        super.signOut();
        resetOauthToken();
    }
}
