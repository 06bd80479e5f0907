/*
 * Reacts to push messages and keeps the device's push registration id uploaded. handleMessage
 * drops pushes while the socket connection is in any state but DISCONNECTED and skips a message
 * whose eventId matches the last one handled. Any other message is routed by its data keys to the
 * calls cache or the conversations cache. handleRegistration stores a new id and uploads it.
 * checkRegistration retries the upload when the user is authenticated, an id is stored and the
 * last upload is not marked successful. lastEventId is the only state kept between messages.
 */
package com.zenmevia.android.tablet.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.net.api.async.UserGetDeviceThread;
import com.zenmevia.android.tablet.net.api.async.UserUpdateDeviceThread;
import com.zenmevia.android.tablet.net.socket.SocketConnection;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;
import com.zenmevia.android.tablet.net.socket.event.CallChangedEvent;
import com.zenmevia.android.tablet.util.Preferences;

import java.util.Map;

import javax.inject.Inject;

public class DefaultPushManager implements PushManager {

    protected Context context;
    protected Preferences preferences;

    /**
     * The eventId of the last message handled while credentials were present; a later message with
     * the same id is skipped.
     */
    private String lastEventId;

    @Inject
    DefaultPushManager(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Boolean.parseBoolean does not throw: "true" in any case gives true, and anything else or a
     * missing key gives false.
     */
    private static boolean getBoolean(Map<String, String> data, String key) {
        try {
            return Boolean.parseBoolean(data.get(key));
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * A missing key makes parseInt(null) throw NumberFormatException, so it yields 0. For example,
     * "42" gives 42 and "4x" gives 0.
     */
    private static int getInt(Map<String, String> data, String key) {
        try {
            return Integer.parseInt(data.get(key));
        } catch (NumberFormatException e) {
        }
        return 0;
    }

    /**
     * Same rule for long fields such as "date": missing or non-numeric values give 0.
     */
    private static long getLong(Map<String, String> data, String key) {
        try {
            return Long.parseLong(data.get(key));
        } catch (NumberFormatException e) {
        }
        return 0;
    }

    @Override
    public void checkRegistration() {
        if (App.getApiAuthHandler().isAuthenticated()) {
            if (!TextUtils.isEmpty(preferences.getC2dmId())) {
                if (!preferences.isPushC2dmIdSuccessful()) {
                    updateRegistrationId();
                }
            }
        }
    }

    @Override
    public void handleMessage(RemoteMessage message) {
        // Any status other than DISCONNECTED drops the message unprocessed.
        if (SocketConnectionService.getStatus() != SocketConnection.ConnectionStatus.DISCONNECTED) {
            // discard push while the socket connection is not disconnected
        } else {
            String eventId = message.getData().get("eventId");
            // TextUtils.equals treats two nulls as equal, so a message without an eventId is
            // skipped while lastEventId is null.
            if (!TextUtils.equals(eventId, lastEventId)) {
                if (!App.getApiAuthHandler().hasCredentials()) {
                    App.debug("discarding push, not logged in");
                } else {
                    String collapse_key = message.getCollapseKey();

                    // A "callId" key takes priority over the collapse key and "badgeCount". The
                    // event is built from the data with numeric fields defaulting to 0, and it is
                    // always marked incoming.
                    if (message.getData().containsKey("callId")) {
                        CallChangedEvent event = new CallChangedEvent();
                        event.setCallId(getInt(message.getData(), "callId"));
                        event.setDateCall(getLong(message.getData(), "date"));
                        event.setDuration(getInt(message.getData(), "duration"));
                        event.setAddress(message.getData().get("address"));
                        event.setStatus(getInt(message.getData(), "status"));
                        event.setRead(getBoolean(message.getData(), "read"));
                        event.setIncoming(true);
                        CallsCache.getInstance().updateCall(event);
                        // The missed-call badge is updated only when the status is neither RINGING
                        // nor ACTIVE. A missing "badgeCount" sets it to 0.
                        if ((event.getStatus() != Call.Status.RINGING) && (event.getStatus() != Call.Status.ACTIVE)) {
                            int missedCalls = getInt(message.getData(), "badgeCount");
                            CallsCache.getInstance().updateBadgeCount(missedCalls);
                        }
                    } else if ((collapse_key != null) && collapse_key.endsWith("CallsReadEvent")) {
                        CallsCache.getInstance().setCallsRead(false);
                    } else {
                        // Only messages carrying "badgeCount" touch the conversations, and a
                        // "title" key asks for a refresh as well.
                        if (message.getData().containsKey("badgeCount")) {
                            boolean refresh = message.getData().containsKey("title");
                            ConversationsCache.getInstance().updateUnreadConversations(refresh);
                        }
                    }

                    // Recorded only after the credentials check passes, so an id dropped for
                    // missing credentials is processed if it arrives again.
                    lastEventId = eventId;
                }
            }
        }
    }

    @Override
    public void handleRegistration(String registrationId) {
        preferences.setC2dmId(registrationId);
        updateRegistrationId();
    }

    public void updateRegistrationId() {
        // A positive stored device id starts UserUpdateDeviceThread; 0 or below starts
        // UserGetDeviceThread with the code from getDeviceOs().
        if (App.getPreferences().getDeviceId() > 0) {
            new UserUpdateDeviceThread().start();
        } else {
            new UserGetDeviceThread(getDeviceOs()).start();
        }
    }

    /**
     * Returns a fixed code for UserGetDeviceThread; because the method is public and non-final, a
     * subclass can override it.
     */
    public int getDeviceOs() {
        return 6;
    }
}
