/*
 * Resends the stored push id for the stored device id through device/update on its own thread,
 * which needs the device id kept by an earlier registration. It records in the preferences whether
 * that call succeeded and logs the error code when it did not.
 */
package com.zenmevia.android.tablet.net.api.async;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.util.Preferences;

/**
 * Sends the current push id of this already registered tablet.
 */
public class UserUpdateDeviceThread extends Thread {

    @Override
    public void run() {
        Preferences preferences = App.getPreferences();
        ApiResponse response = ApiClient.postAuthenticated("device/update",
                ApiClient.json("deviceId", preferences.getDeviceId(), "pushId", preferences.getC2dmId()));
        preferences.setPushC2dmIdSuccessful(response.isOk());
        if (!response.isOk()) {
            App.warn("updating the device failed: " + response.getErrorCode());
        }
    }
}
