package com.zenmevia.android.tablet.net.api;

import org.json.JSONObject;

/**
 * An answer of the API server: its error code (0 ok, 99 not reachable) and its data.
 */
public class ApiResponse {

    private final int errorCode;
    private final JSONObject data;

    ApiResponse(int errorCode, JSONObject data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isOk() {
        return errorCode == 0;
    }

    public JSONObject getData() {
        return data;
    }
}
