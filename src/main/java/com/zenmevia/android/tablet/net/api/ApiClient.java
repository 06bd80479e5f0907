package com.zenmevia.android.tablet.net.api;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.auth.ApiAuthHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls of the API server: a JSON object posted to a path under the base URL, answered with a JSON
 * object holding "errorCode". The calls block, so they run on worker threads.
 */
public final class ApiClient {

    /**
     * The error code when the server cannot be reached.
     */
    public static final int UNAVAILABLE = 99;

    /**
     * The server's answer to an unknown or expired session.
     */
    public static final int NOT_AUTHENTICATED = 100;

    private static final int TIMEOUT = 15000;

    private ApiClient() {
    }

    public static ApiResponse post(String path, JSONObject request) {
        HttpURLConnection connection = null;
        try {
            connection = open(path);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                App.warn("api " + path + " answered http " + connection.getResponseCode());
                return new ApiResponse(UNAVAILABLE, new JSONObject());
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            return new ApiResponse(answer.optInt("errorCode", UNAVAILABLE), answer);
        } catch (IOException | JSONException e) {
            App.error("api " + path + " failed", e);
            return new ApiResponse(UNAVAILABLE, new JSONObject());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds the session of the current auth handler. Without a session it signs in first with the
     * stored credentials, and once more when the server no longer knows the session.
     */
    public static ApiResponse postAuthenticated(String path, JSONObject request) {
        ApiAuthHandler handler = App.getApiAuthHandler();
        if (!handler.isAuthenticated()) {
            int result = handler.authenticate();
            if (result != 0) {
                return new ApiResponse(result, new JSONObject());
            }
        }
        ApiResponse response = post(path, withToken(request, handler.getAuthToken()));
        if (response.getErrorCode() == NOT_AUTHENTICATED && handler.authenticate() == 0) {
            response = post(path, withToken(request, handler.getAuthToken()));
        }
        return response;
    }

    /**
     * A connection to a path under the API base URL; no response cache, so streams are never stored.
     */
    public static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(App.getPreferences().getApiBaseUrl() + path).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    private static JSONObject withToken(JSONObject request, String authToken) {
        try {
            return new JSONObject(request.toString()).put("authToken", authToken);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
