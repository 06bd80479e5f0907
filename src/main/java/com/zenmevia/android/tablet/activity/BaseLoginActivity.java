package com.zenmevia.android.tablet.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.dialog.PlayStoreReviewDialog;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.tablet.util.GooglePeriodicAccountDataFetcher;
import com.zenmevia.android.theme.util.GoogleProfileInfoUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The login screen: sign in with a Google account (the subclass runs that flow), or with the phone
 * number and password of the account (the legacy login). While a Google account waits to be
 * connected to an account on the phone, its sign-in is retried now and then.
 */
public abstract class BaseLoginActivity extends ThemedTabletActivity implements View.OnClickListener {

    private static final long GOOGLE_SIGN_IN_RETRY_DELAY = 5000;

    protected View googleSignin1;
    protected View googleSignin2;
    protected View bodyNewLogin;
    protected View bodyLoginProgress;
    protected View bodyLegacyLogin;
    protected View footerEmpty;
    protected Timer googleSignInTimer = new Timer();

    private View useNumber;
    private View login;
    private EditText msisdn;
    private EditText password;

    /**
     * Signs in with the Google tokens the subclass holds.
     */
    protected abstract void doGoogleSignIn(boolean showProgressDialog);

    /**
     * Keeps the Google account's address from its profile; blocks.
     */
    protected void fetchGoogleAccountData(String accessToken) {
        try {
            GoogleProfileInfoUtil.ProfileInfo info = GoogleProfileInfoUtil.getInfo(accessToken);
            if (info != null) {
                App.getPreferences().setGoogleAccountName(info.getEmail());
                GooglePeriodicAccountDataFetcher.setNextCheckTime();
            }
        } catch (Exception e) {
            App.error("failed to fetch the google account data", e);
        }
    }

    protected void doLoggedIn() {
        PlayStoreReviewDialog.setDisplayTime();
        onLoggedIn();
    }

    /**
     * Opens the conversation list in place of this screen.
     */
    protected void onLoggedIn() {
        startActivity(App.getIntentConversationList(this, null));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Signs in with Google again after a pause, e.g. until the account is connected on the phone.
     */
    protected void retryLogin(boolean showProgressDialog) {
        if (showProgressDialog) {
            showBody(bodyLoginProgress);
        }
        googleSignInTimer.cancel();
        googleSignInTimer = new Timer();
        googleSignInTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> doGoogleSignIn(false));
            }
        }, GOOGLE_SIGN_IN_RETRY_DELAY);
    }

    protected void switchToLegacyLogin() {
        showBody(bodyLegacyLogin);
    }

    /**
     * Runs on the worker thread after a successful legacy login, before the logged-in step.
     */
    protected void postMysmsLoginAction() {
    }

    protected void setWeightForLayout(View view, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(useNumber)) {
            // the user leaves the Google sign-in, and any retry of it
            googleSignInTimer.cancel();
            switchToLegacyLogin();
        } else if (v.equals(login)) {
            doLegacyLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        bodyNewLogin = findViewById(R.id.bodyNewLogin);
        bodyLoginProgress = findViewById(R.id.bodyLoginProgress);
        bodyLegacyLogin = findViewById(R.id.bodyLegacyLogin);
        footerEmpty = findViewById(R.id.footerEmpty);
        googleSignin1 = findViewById(R.id.googleSignin1);
        googleSignin2 = findViewById(R.id.googleSignin2);
        useNumber = findViewById(R.id.useNumber);
        login = findViewById(R.id.login);
        msisdn = findViewById(R.id.msisdn);
        password = findViewById(R.id.password);

        for (View button : new View[] { googleSignin1, googleSignin2, useNumber, login }) {
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleSignInTimer.cancel();
    }

    private void showBody(View body) {
        for (View view : new View[] { bodyNewLogin, bodyLoginProgress, bodyLegacyLogin }) {
            view.setVisibility(view == body ? View.VISIBLE : View.GONE);
        }
    }

    private void doLegacyLogin() {
        final String number = I18n.normalizeMsisdn(msisdn.getText().toString().trim());
        final String secret = password.getText().toString();
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.progress_login_text), true, false);
        new Thread("LegacyLogin") {
            @Override
            public void run() {
                final int errorCode = App.getApiAuthHandler().login(number, secret);
                if (errorCode == 0) {
                    postMysmsLoginAction();
                }
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    if (errorCode == 0) {
                        doLoggedIn();
                    } else {
                        AlertUtil.showUnthemedDialog(BaseLoginActivity.this, errorCode, R.string.alert_login_title);
                    }
                });
            }
        }.start();
    }
}
