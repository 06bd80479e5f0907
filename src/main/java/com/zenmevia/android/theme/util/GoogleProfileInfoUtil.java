package com.zenmevia.android.theme.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the profile of a signed-in Google account from the sign-in service's userinfo endpoint.
 * Blocks on the network, so it must not run on the main thread.
 */
public final class GoogleProfileInfoUtil {

    public static class ProfileInfo {
        private final String email;
        private final String displayName;
        private final String imageUrl;

        ProfileInfo(String email, String displayName, String imageUrl) {
            this.email = email;
            this.displayName = displayName;
            this.imageUrl = imageUrl;
        }

        public String getEmail() {
            return email;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private GoogleProfileInfoUtil() {
    }

    /**
     * Returns null when the service refuses the token; fields it leaves out are null.
     */
    public static ProfileInfo getInfo(String oauthToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + "userinfo").openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + oauthToken);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            return new ProfileInfo(json.optString("email", null), json.optString("name", null),
                    json.optString("picture", null));
        } catch (JSONException e) {
            throw new IOException("malformed profile response", e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The app's google_oauth_base_url setting: the preference of that name if set, else the string
     * resource.
     */
    private static String getBaseUrl() {
        Context context = LibApp.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("google_oauth_base_url", context.getString(R.string.google_oauth_base_url));
    }
}
