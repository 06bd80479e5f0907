/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base), a sign-in service that
 * cannot work here. getToken asks the token endpoint of the stand-in sign-in server (stubs/server) for
 * an access token of a Google account on this device. The endpoint's address is the app's
 * google_oauth_base_url setting: the preference of that name, else the string resource.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        int resId = context.getResources().getIdentifier("google_oauth_base_url", "string", context.getPackageName());
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("google_oauth_base_url", context.getString(resId));
        String form = "grant_type=device_account&account=" + URLEncoder.encode(String.valueOf(accountName), "UTF-8")
                + "&scope=" + URLEncoder.encode(scope, "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(base + "token").openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("token request refused: " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8")).getString("access_token");
        } catch (JSONException e) {
            throw new IOException("malformed token response", e);
        } finally {
            connection.disconnect();
        }
    }
}
