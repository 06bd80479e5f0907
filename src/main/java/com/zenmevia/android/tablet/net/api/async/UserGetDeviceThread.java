/*
 * Registers this tablet on its own thread: it posts the OS code and the stored push id to the
 * authenticated device/get call. On success it keeps the returned deviceId in the preferences, and
 * otherwise it logs the error code.
 */
package com.zenmevia.android.tablet.net.api.async;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.util.Preferences;

/**
 * Registers this tablet with the account, with its push id, and keeps the device id it gets.
 */
public class UserGetDeviceThread extends Thread {

    private final int deviceOs;

    public UserGetDeviceThread(int deviceOs) {
        this.deviceOs = deviceOs;
    }

    @Override
    public void run() {
        Preferences preferences = App.getPreferences();
        ApiResponse response = ApiClient.postAuthenticated("device/get",
                ApiClient.json("deviceOs", deviceOs, "pushId", preferences.getC2dmId()));
        if (response.isOk()) {
            preferences.setDeviceId(response.getData().optInt("deviceId"));
        } else {
            App.warn("registering the device failed: " + response.getErrorCode());
        }
        // This runs whatever the outcome, so any failure, an unreachable server included, leaves
        // the push id marked as not delivered.
        preferences.setPushC2dmIdSuccessful(response.isOk());
    }
}
