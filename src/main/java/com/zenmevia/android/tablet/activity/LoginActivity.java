/*
 * Adds Google sign-in on top of the base login screen. Tapping a Google button starts the OAuth
 * request, and the redirect comes back as an intent whose URI carries a code. handleIntent, called
 * from onCreate and onNewIntent, passes that code to getToken, which exchanges it for a refresh
 * and an access token and then calls doGoogleSignIn. That method logs in on a worker thread and
 * applies the result on the UI thread. Both tokens are kept across activity recreation in the
 * saved state, and onLoggedIn checks the subscription before letting the base class continue.
 */
package com.zenmevia.android.tablet.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.mirror.activity.SubscriptionRequiredActivity;
import com.zenmevia.android.mirror.net.api.auth.GoogleOAuthHandler;
import com.zenmevia.android.mirror.util.MirrorPreferences;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.auth.BaseGoogleOAuthHandler;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.tablet.util.SubscriptionUtil;

import java.util.Date;

public class LoginActivity extends BaseLoginActivity {

    /**
     * Shown during the code exchange. It is created in onCreate before handleIntent runs, which
     * getToken relies on.
     */
    private ProgressDialog connectionProgressDialog = null;

    private GoogleOAuthHandler googleAuthHandler = null;

    /**
     * Received from the code exchange. It is written to MirrorPreferences only after a successful
     * Google login or in postMysmsLoginAction.
     */
    private String refreshToken = null;

    private String accessToken = null;

    /**
     * Only onCompleted dismisses the progress dialog. The failure callbacks show an alert, and a
     * received token pair is stored before the sign-in starts.
     */
    private void getToken(String code) {
        connectionProgressDialog.show();
        BaseGoogleOAuthHandler.getTokenFromCode(code, new BaseGoogleOAuthHandler.GetTokenCallback() {

            @Override
            public void onCompleted() {
                connectionProgressDialog.dismiss();
            }

            @Override
            public void onExchangeFailed() {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.alert_login_title)
                        .setMessage(R.string.alert_google_login_failed_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onIoError() {
                AlertUtil.showUnthemedDialog(LoginActivity.this, ApiClient.UNAVAILABLE, R.string.alert_login_title);
            }

            @Override
            public void onTokenReceived(String refreshToken, String accessToken) {
                LoginActivity.this.refreshToken = refreshToken;
                LoginActivity.this.accessToken = accessToken;
                doGoogleSignIn(true);
            }
        });
    }

    /**
     * Only a URI with the configured scheme and host plus a non-null "code" query parameter starts
     * the exchange. Any other intent is ignored.
     */
    private void handleIntent(Intent intent) {
        String googleOauthHost = getString(R.string.google_oauth_host);
        String googleOauthScheme = getString(R.string.google_oauth_scheme);

        Uri uri = intent.getData();
        if (uri != null && googleOauthScheme.equals(uri.getScheme())) {
            if (googleOauthHost.equals(uri.getHost())) {
                String code = uri.getQueryParameter("code");
                if (code != null) {
                    getToken(code);
                }
            }
        }
    }

    @Override
    protected void doGoogleSignIn(final boolean showProgressDialog) {
        Log.i(App.getLogTag(), "doGoogleSignIn");

        final ProgressDialog progressDialog;
        if (showProgressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_login_text));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog = null;
        }

        new Thread() {

            public void run() {
                try {
                    final int errorCode = googleAuthHandler.login(accessToken);
                    // 1101: account has to be connected first, the login is retried
                    if (showProgressDialog && (errorCode == 0 || errorCode == 1101)) {
                        // Account data is fetched only after a fresh exchange and only for the two
                        // codes that continue the flow, 0 and 1101.
                        fetchGoogleAccountData(accessToken);
                    }

                    runOnUiThread(new Runnable() {

                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // A result of 0 persists the refresh token and completes the login.
                            // 1101 retries with the same flag, and any other code falls back to
                            // the legacy form, stops googleSignInTimer and shows the error.
                            if (errorCode == 0) {
                                MirrorPreferences.getInstance().setOauthToken(refreshToken);
                                doLoggedIn();
                            } else if (errorCode == 1101) {
                                retryLogin(showProgressDialog);
                            } else {
                                switchToLegacyLogin();
                                googleSignInTimer.cancel();
                                AlertUtil.showUnthemedDialog(LoginActivity.this, errorCode, R.string.alert_login_title);
                            }
                        }
                    });

                } catch (Exception e) {
                    App.error("failed to retrieve token", e);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The dialog is built on the worker thread, but switching the layout and
                    // showing the dialog are posted to the UI thread.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.alert_login_title)
                            .setMessage(R.string.alert_google_login_failed_text)
                            .setPositiveButton(android.R.string.ok, null);

                    runOnUiThread(() -> {
                        switchToLegacyLogin();
                        builder.show();
                    });
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Either Google button starts the OAuth request, and every other view is handled by the
        // base class.
        if (v.equals(googleSignin1) || v.equals(googleSignin2)) {
            BaseGoogleOAuthHandler.requestSignIn(this);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Weights are reread from resources on each configuration change, since the integer
        // resources may differ per configuration.
        setWeightForLayout(bodyNewLogin, getResources().getInteger(R.integer.loginFillingWeight));
        setWeightForLayout(bodyLoginProgress, getResources().getInteger(R.integer.loginFillingWeight));

        // The legacy form takes the body and footer weights combined.
        final int weight = getResources().getInteger(R.integer.loginBodyWeight) + getResources().getInteger(R.integer.loginFooterWeight);
        setWeightForLayout(bodyLegacyLogin, weight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring both tokens lets a recreated activity still finish a login or run
        // postMysmsLoginAction.
        if (savedInstanceState != null) {
            refreshToken = savedInstanceState.getString("refresh_token");
            accessToken = savedInstanceState.getString("access_token");
        }
        googleAuthHandler = (GoogleOAuthHandler) App.getApiAuthHandler(GoogleOAuthHandler.class);

        connectionProgressDialog = new ProgressDialog(this);
        connectionProgressDialog.setMessage(getString(R.string.progress_login_text));
        connectionProgressDialog.setCancelable(false);

        handleIntent(getIntent());
    }

    @Override
    protected void onLoggedIn() {
        SubscriptionUtil.getInstance().getSubscription(new SubscriptionUtil.GetSubscriptionCallback() {

            @Override
            public void onCallback(int subscriptionMask, Date expiryDate, int subscriptionType) {
                if (SubscriptionUtil.getInstance().isSubscriptionActive()) {
                    LoginActivity.super.onLoggedIn();
                } else {
                    Intent intent = new Intent(LoginActivity.this, SubscriptionRequiredActivity.class);
                    intent.putExtra("do_cache_preload", true);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("refresh_token", refreshToken);
        outState.putString("access_token", accessToken);
    }

    @Override
    protected void postMysmsLoginAction() {
        if (refreshToken != null) {
            MirrorPreferences.getInstance().setOauthToken(refreshToken);
            googleAuthHandler.connect(accessToken);
            fetchGoogleAccountData(accessToken);
        }
    }

    /**
     * Besides the base switch, this also hides the empty footer.
     */
    protected void switchToLegacyLogin() {
        super.switchToLegacyLogin();
        footerEmpty.setVisibility(View.GONE);
    }
}
