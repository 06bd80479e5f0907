/*
 * Handles broadcasts carrying socket events and dispatches them by intent category. A push error
 * event refreshes or resets the stored push registration, and a device initializing event is
 * parsed from JSON and sent on as an in-app broadcast with a finished flag.
 */
package com.zenmevia.android.tablet.net.socket.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.net.socket.event.DeviceInitializingEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import javax.inject.Inject;

public class DeviceEventReceiver extends DaggerBroadcastReceiver
{   
    @Inject
    PushManager pushManager;
    
    /**
     * The finished extra is the opposite of isInitializing, so an event with initializing = false
     * sends finished = true.
     */
    private void handleMasterInitializingEvent(DeviceInitializingEvent event)
    {	
        Log.d(App.getLogTag(), "handleMasterInitializingEvent: initializing = " + event.isInitializing());
    	Context context = App.getContext();
		
        Intent intent = new Intent("com.zenmevia.android.tablet.MASTER_DEVICE_UPDATED");
        intent.putExtra("finished", !event.isInitializing());
        
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
		
		context.sendBroadcast(intent);    
    }
    
    /**
     * A non-null Firebase token is passed to PushManager for registration. With no token, the
     * stored push id is reset and marked as not successfully registered.
     */
    private void handlePushErrorEvent()
    {
        String registrationId = FirebaseInstanceId.getInstance().getToken();
        if (registrationId != null)
        {
            Log.i(App.getLogTag(), "registered to firebase service");
            pushManager.handleRegistration(registrationId);
        }
        else
        {
            App.getPreferences().resetC2dmId();
            App.getPreferences().setPushC2dmIdSuccessful(false);
            Log.i(App.getLogTag(), "removed GCM push id");
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        
        // ignore non intended actions        
        if (!TextUtils.equals(action, "com.zenmevia.android.tablet.SOCKET_EVENT_RECEIVED"))
        {
            return;
        }
        
        Log.d(App.getLogTag(), "DeviceEventReceiver: got called with " + intent.getCategories());
        
        try
        {
        	// The checks are independent, so an intent carrying both categories runs both
        	// handlers, with the push error handled first.
        	if (intent.hasCategory("DevicePushErrorEvent"))
	        {
	            handlePushErrorEvent();
	        }
	        if (intent.hasCategory("DeviceInitializingEvent"))
	        {
	            handleMasterInitializingEvent(JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"),DeviceInitializingEvent.class));
	        }
        }
    	catch(Exception e)
        {
            App.error("error at device push receiver", e);
        }   
    }
}
