/*
 * When the Firebase token is refreshed, fetches the token of the FirebaseApp named "fcm" and hands
 * a non-null token to PushManager for registration.
 */
package com.zenmevia.android.tablet.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;

import com.google.firebase.FirebaseApp;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class FcmRegistrationService extends FirebaseInstanceIdService
{
    @Inject PushManager pushManager;

    private static Logger logger = Logger.getLogger(FcmRegistrationService.class);
    
    public FcmRegistrationService()
    {
        // The platform creates this service, so the constructor injects pushManager itself from
        // the application graph.
        DaggerApp.getApplicationGraph().inject(this);
    }

    @Override
    public void onTokenRefresh()
    {
        // Uses the app instance named "fcm", not the default instance that DeviceEventReceiver
        // queries. A null token is ignored and the stored registration is left unchanged.
        String registrationId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("fcm")).getToken();
        if (registrationId != null)
        {
           if (logger.isDebugEnabled())
            {
                logger.debug("registered to firebase service");
            }

            pushManager.handleRegistration(registrationId);
        }
    }
    
}
