package com.zenmevia.android.tablet.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;

import u1.a_2;

public class FcmMessagingService extends FirebaseMessagingService
{
    @q1.a_2 PushManager pushManager;

    /**
     * The logger is keyed to the Firebase base class, not this class.
     */
    private static a_2 logger = a_2.c(FirebaseMessagingService.class);
    
    /**
     * The system creates this service, so it injects itself from the application graph at
     * construction.
     */
    public FcmMessagingService()
    {
        DaggerApp.getApplicationGraph().inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String collapse_key = message.h();
        if (logger.f())
        {
            logger.a("received fcm collapse_key: " + collapse_key);
        }

        // Every message is passed on, whatever its collapse key.
        pushManager.handleMessage(message);
    }
}
