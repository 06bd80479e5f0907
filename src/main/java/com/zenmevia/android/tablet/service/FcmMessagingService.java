/*
 * Receives Firebase Cloud Messaging messages, logs the collapse key when debug logging is on, and
 * passes each message to PushManager.
 */
package com.zenmevia.android.tablet.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class FcmMessagingService extends FirebaseMessagingService
{
    @Inject PushManager pushManager;

    private static Logger logger = Logger.getLogger(FirebaseMessagingService.class);
    
    public FcmMessagingService()
    {
        // The service is created by the platform rather than by Dagger, so it requests its own
        // injection in the constructor to have pushManager set before any message arrives.
        DaggerApp.getApplicationGraph().inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // The collapse key is read only for the debug log below.
        String collapse_key = message.getCollapseKey();
        if (logger.isDebugEnabled())
        {
            logger.debug("received fcm collapse_key: " + collapse_key);
        }

        pushManager.handleMessage(message);
    }
}
