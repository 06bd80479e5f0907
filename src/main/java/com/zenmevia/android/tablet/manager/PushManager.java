package com.zenmevia.android.tablet.manager;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Push messages and the registration of this tablet's push id with the API server.
 */
public interface PushManager {

    /**
     * Sends the stored push id again when its last sending did not succeed.
     */
    void checkRegistration();

    void handleMessage(RemoteMessage message);

    /**
     * Stores a new push id and sends it.
     */
    void handleRegistration(String registrationId);
}
