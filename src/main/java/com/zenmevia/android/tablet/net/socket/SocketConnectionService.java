/*
 * Keeps one process-wide socket connection, opened and closed by an Android started service whose
 * work runs on its own background looper thread. start() and stop() send intents to the service;
 * onStartCommand posts message 1 and onDestroy posts message 2 to the shared ServiceHandler, which
 * calls onStart or onStop on the current instance on that thread. onStart opens the connection
 * only when there is data connectivity and authentication succeeds, and otherwise may stop the
 * service. onStop hands the disconnect to a separate thread. The static connection field is also
 * read from other threads by getStatus and send.
 */
package com.zenmevia.android.tablet.net.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.db.AttachmentsDb;
import com.zenmevia.android.tablet.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.tablet.util.ConnectivityUtil;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.util.WakeReceiver;

import org.json.JSONObject;

import org.apache.log4j.Logger;

public class SocketConnectionService extends Service
{
    private static Logger logger = Logger.getLogger(SocketConnectionService.class);
    
    /**
     * Null means no connection; it is assigned in onStart and cleared in onStop, which both run on
     * the handler thread.
     */
    private static SocketConnection connection;
    /**
     * Created once per process and never cleared. Each new service instance points its callback at
     * itself, so onStart and onStop run on the instance that is alive.
     */
    private static ServiceHandler handler;
    
	/**
	 * Reads the field into a local once, so that onStop clearing it between the null check and the
	 * call cannot cause a NullPointerException. Returns DISCONNECTED whenever no connection
	 * exists.
	 */
	public static SocketConnection.ConnectionStatus getStatus() 
    {
        SocketConnection current = connection;
        if (current != null)
        {
            return current.getStatus();
        }
        return SocketConnection.ConnectionStatus.DISCONNECTED;
    }

    /**
     * Runs on the handler thread. The contacts update alarm is started before any check, so it is
     * on even when no connection is made.
     */
    private void onStart() 
    {
        App.debug( "start of socket connection requested" );
        WakeReceiver.startContactsUpdateAlarm();
    	// An existing connection is kept, so repeated start requests do not open a second socket.
    	if (connection != null) 
    	{
    		App.debug( "not creating new socket connection" );
    	}
        else
        {
            if (!ConnectivityUtil.isConnected(App.getContext()))
            {
                App.debug( "no data connection => no socket connection" );
                // Returns without stopping the service, so a later start request can try again.
                return;
            }
            
            Preferences preferences = App.getPreferences();
            ApiAuthHandler authHandler = App.getApiAuthHandler();

            boolean stopService = false;
            if (!authHandler.isAuthenticated())
            {
                App.debug( "not logged in!" );
                
                // check if we have credentials, otherwise we can assume
                // this device has not logged in
                if (authHandler.hasCredentials())
                {
                    // A result of 0 counts as success; any other value stops the service.
                    int result = authHandler.authenticate();
                    if (result != 0) 
                    {
                        App.debug( "login failed: " + result );
                        // For result 101 the stored password of the current msisdn is cleared and
                        // a stop intent is sent, in addition to the stopSelf below.
                        if (result == 101)
                        {
                            preferences.setMsisdnPassword(preferences.getMsisdn(), null);
                            stop();
                        }
                        stopService = true;
                    }
                }
                else 
                {
                    stopService = true;
                }
            }                

            if (stopService) 
            {
                App.debug( "authentication failure!" );
                stopSelf();
                return;
            }
            
            // Checks again because authentication may have just happened above; the connection is
            // only created while the handler reports an authenticated state.
            if (authHandler.isAuthenticated()) {
                
                connection = new SocketConnection();
                connection.connect();
            }
    	}
    }
    
    /**
     * Returns false when there is no connection; otherwise it returns whatever
     * SocketConnection.send reports.
     */
    public static boolean send(JSONObject message)
    {
        SocketConnection current = connection;
        if (current != null)
        {
            return current.send(message);
        }
        return false;
    }

    /**
     * Failures from startService are logged, not thrown, so callers never have to handle them.
     */
    public static void start()
    {
        try 
        {
            Context context = App.getContext();
            Intent serviceIntent = new Intent(context, SocketConnectionService.class);
            context.startService(serviceIntent);
        }
        catch (Exception e)
        {
            logger.warn("unable to start socket connection service", e);
        }
    }
    
    public static void stop()
    {
        try 
        {
            Context context = App.getContext();
            Intent serviceIntent = new Intent(context, SocketConnectionService.class);
            context.stopService(serviceIntent);
        }
        catch (Exception e)
        {
            logger.warn("unable to stop socket connection service", e);
        }
    }
    
    @Override
    public void onCreate() 
    {
        // The thread and handler are created only once per process and survive service restarts.
        // Each new instance replaces the callback, so queued messages reach the live instance.
        super.onCreate();
        
        // check if we are already running
        if (handler == null)
        {
            
            HandlerThread thread = new HandlerThread("SocketConnectionThread");
            thread.start();
            
            handler = new ServiceHandler(thread.getLooper());
        }
        handler.setCallback(new ServiceHandler.ConnectCallback()
        {
            @Override
            public void onDisconnect()
            {
                SocketConnectionService.this.onStop();
            }

            @Override
            public void onConnect()
            {
                SocketConnectionService.this.onStart();
            }
        });
    }
    
    @Override
    public void onDestroy() 
    {
        // Posting to the queue instead of calling onStop directly keeps messages in order: a
        // pending start message is handled before this stop.
        handler.sendEmptyMessage(2);
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // arg1 carries the startId but handleMessage never reads it. A null intent causes the
        // message to be ignored.
        Message message = handler.obtainMessage(1);
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);
        
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // start() must be called again.
        return START_NOT_STICKY;
    }

    /**
     * The field is cleared at once, so a following onStart builds a new connection, while the
     * disconnect and AttachmentsDb cleanup run on their own thread and do not block the handler
     * thread.
     */
    public void onStop() 
    {
        App.debug( "stop of socket connection requested" );
        WakeReceiver.stopContactsUpdateAlarm();
        
        if (connection != null) 
        {
        	final SocketConnection con = connection;
            
            new Thread()
            {
                public void run()
                {
                    con.disconnect();
                    AttachmentsDb.cleanup();
                }
            }.start();
            
            connection = null;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
    
    /**
     * Runs messages on the looper it was given. Message 1 with a non-null intent calls onConnect,
     * message 2 calls onDisconnect, and all messages are dropped while no callback is set.
     */
    protected final static class ServiceHandler extends Handler 
    {
        private ConnectCallback callback = null;
        
        protected interface ConnectCallback
        {
            void onConnect();
            void onDisconnect();
        }
        
        public ServiceHandler(Looper looper) 
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) 
        {
            Intent intent = (Intent) message.obj;
            
            if (callback != null) {
                if ((intent != null) && (message.what == 1))
                {
                    callback.onConnect();
                }
                else if (message.what == 2)
                {
                    callback.onDisconnect();
                }
            }
        }
        
        public void setCallback(ConnectCallback callback) {
            this.callback = callback;
        }
    }
}
