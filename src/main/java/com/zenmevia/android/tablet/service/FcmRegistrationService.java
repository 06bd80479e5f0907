package com.zenmevia.android.tablet.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;

import c1.b_2;
import u1.a_2;

public class FcmRegistrationService extends FirebaseInstanceIdService
{
    @q1.a_2 PushManager pushManager;

    private static a_2 logger = a_2.c(FcmRegistrationService.class);
    
    /**
     * The system creates this service, so it injects itself from the application graph at
     * construction.
     */
    public FcmRegistrationService()
    {
        DaggerApp.getApplicationGraph().inject(this);
    }

    @Override
    public void onTokenRefresh()
    {
        String registrationId = FirebaseInstanceId.getInstance(b_2.d("fcm")).c();
        // A null id is ignored here. The push-error path in DeviceEventReceiver clears the stored
        // id instead.
        if (registrationId != null)
        {
           if (logger.f())
            {
                logger.a("registered to firebase service");
            }

            pushManager.handleRegistration(registrationId);
        }
    }
    
}
