/*
 * Robolectric tests of push handling, where FCM messages built by push drive the call and
 * conversation caches. Pushes with a repeated event id, without credentials or during a live
 * socket connection are ignored. Token refreshes register the device on the fake server and later
 * update it, and device events sent over the socket refresh the master device state and the push
 * token. Badge counts reach a launcher only after one has registered for them.
 */
package com.zenmevia.android.tablet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.Json;

public class PushTest extends ServerTestCase {

    @Test
    public void callPushesUpdateCallsAndRepeatedEventsAreDropped() {
        signIn();
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();

        // A ringing call adds one active call, and its badgeCount of 3 does not turn into missed
        // calls while it rings.
        service.onMessageReceived(push("e1", "callId", "5", "status", String.valueOf(Call.Status.RINGING),
                "address", "+4366011111111", "badgeCount", "3"));
        assertEquals(1, CallsCache.getInstance().getActiveCalls().size());
        assertEquals(0, CallsCache.getInstance().getMissedCallCount());

        // Reuses event id e1, so this status change must be ignored and the call stays active.
        service.onMessageReceived(push("e1", "callId", "5", "status", String.valueOf(Call.Status.MISSED)));
        assertEquals("same event id dropped", 1, CallsCache.getInstance().getActiveCalls().size());

        // A new event id lets the same change through: the call leaves the active list and the
        // badge count 3 becomes the missed call count.
        service.onMessageReceived(push("e2", "callId", "5", "status", String.valueOf(Call.Status.MISSED),
                "badgeCount", "3"));
        assertTrue(CallsCache.getInstance().getActiveCalls().isEmpty());
        assertEquals(3, CallsCache.getInstance().getMissedCallCount());

        // A push with only an event id and a collapse key; this key marks calls as read and clears
        // the missed count.
        Bundle callsRead = new Bundle();
        callsRead.putString("eventId", "e3");
        callsRead.putString("collapse_key", "com.zenmevia.CallsReadEvent");
        service.onMessageReceived(new RemoteMessage(callsRead));
        assertEquals(0, CallsCache.getInstance().getMissedCallCount());
    }

    @Test
    public void unreadPushRefreshesConversations() {
        signIn();
        // The push carries only a badge and a title, yet it is expected to trigger a conversations
        // reload, which yields four.
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(push("e1", "badgeCount", "1", "title", "Anna Berger"));
        await("conversations loaded", () -> ConversationsCache.getInstance().getConversations().size() == 4);
    }

    @Test
    public void pushesDroppedWithoutCredentialsOrWhileConnected() {
        // Before signIn no credentials exist, so this call push changes nothing.
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onMessageReceived(push("e1", "callId", "5", "status", "1"));
        assertTrue(CallsCache.getInstance().getActiveCalls().isEmpty());

        signIn();
        // While the socket service runs, the same kind of push is dropped and adds no active call.
        Robolectric.buildService(SocketConnectionService.class).create().startCommand(0, 1);
        await("connected", () -> SocketConnectionService.getStatus() != com.zenmevia.android.tablet.net.socket
                .SocketConnection.ConnectionStatus.DISCONNECTED);
        service.onMessageReceived(push("e2", "callId", "5", "status", "1"));
        assertTrue(CallsCache.getInstance().getActiveCalls().isEmpty());
    }

    @Test
    public void newTokenRegistersTheDeviceAndLaterUpdatesIt() {
        signIn();
        FcmRegistrationService service = Robolectric.buildService(FcmRegistrationService.class).create().get();
        // The first refresh is expected only to start a service for the Firebase instance id
        // event; registration is awaited after the second refresh.
        service.onTokenRefresh();
        Intent tokenEvent = awaitStartedService();
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", tokenEvent.getAction());

        service.onTokenRefresh();
        await("registered", () -> App.getPreferences().isPushC2dmIdSuccessful());
        String token = App.getPreferences().getC2dmId();
        // The server maps each device id from preferences to its token.
        assertEquals(token, server.account(MSISDN).devices.get(App.getPreferences().getDeviceId()));

        // A changed id with the success flag cleared makes checkRegistration send it again; the
        // server must replace the entry, not add a second one.
        App.getPreferences().setC2dmId("renewed");
        App.getPreferences().setPushC2dmIdSuccessful(false);
        service.pushManager.checkRegistration();
        await("updated", () -> App.getPreferences().isPushC2dmIdSuccessful());
        assertEquals(1, server.account(MSISDN).devices.size());
        assertEquals("renewed", server.account(MSISDN).devices.get(App.getPreferences().getDeviceId()));
    }

    @Test
    public void pushIdThatCouldNotBeSentIsMarkedNotSent() {
        signIn();
        App.getPreferences().setPushC2dmIdSuccessful(true);
        // The server answers device/get with an error code, so handling a new id must clear the
        // success flag set just before.
        server.handle("device/get", (account, request) -> Json.obj("errorCode", 99));
        Robolectric.buildService(FcmRegistrationService.class).create().get().pushManager.handleRegistration("new-id");
        await("marked not sent", () -> !App.getPreferences().isPushC2dmIdSuccessful());
    }

    @Test
    public void deviceEventsFromTheConnection() {
        // Sets up Firebase so FirebaseInstanceId can produce a token later in the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenmevia.android.mirror.firebaseinitprovider");
        signIn();
        App.getPreferences().setC2dmId("old");
        Robolectric.buildService(SocketConnectionService.class).create().startCommand(0, 1);
        await("connected", () -> server.openStreams(MSISDN) == 1);

        // An initializing event is expected to end in a MASTER_DEVICE_UPDATED broadcast whose
        // finished extra is true.
        server.phoneDeviceEvent(MSISDN, "DeviceInitializingEvent", false);
        await("master updated", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "com.zenmevia.android.tablet.MASTER_DEVICE_UPDATED".equals(intent.getAction())
                        && intent.getBooleanExtra("finished", false)));

        // On the first push error no token exists yet, so the stored id is cleared and a new token
        // is made.
        server.phoneDeviceEvent(MSISDN, "DevicePushErrorEvent", false);
        await("no token yet: the stored id goes", () -> App.getPreferences().getC2dmId() == null);
        await("token made", () -> FirebaseInstanceId.getInstance().getToken() != null);

        // A second push error, now with a token present, registers that token and stores it as the
        // push id.
        server.phoneDeviceEvent(MSISDN, "DevicePushErrorEvent", false);
        await("registered again", () -> App.getPreferences().isPushC2dmIdSuccessful());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), App.getPreferences().getC2dmId());
    }

    @Test
    public void badgeGoesToALauncherThatTakesIt() {
        signIn();
        ConversationsCache.getInstance().updateConversations();
        // With no launcher that accepts badges, updating conversations only logs that the badge
        // could not be updated.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("unable to update badge counter")));

        // Registers a home activity and a receiver for the badge action in the same package, so a
        // launcher that takes badges can be found.
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = "fr.neamar.kiss";
        launcher.name = "fr.neamar.kiss.MainActivity";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(launcher.packageName, launcher.name), homeFilter());
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = launcher.packageName;
        receiver.name = "fr.neamar.kiss.BadgeReceiver";
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(receiver.packageName,
                receiver.name), new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        ConversationsCache.getInstance().updateConversations();
        // The badge broadcast is expected to carry a count of 1; a missing extra reads as -1 and
        // fails.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())
                        && intent.getIntExtra("badge_count", -1) == 1));
    }

    /**
     * getNextStartedService takes the intent off the queue, so the one found by the poll is kept
     * in a one-slot array, since the lambda can only write through an effectively final reference.
     */
    private Intent awaitStartedService() {
        Intent[] started = new Intent[1];
        await("service started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    /**
     * Matches what a home screen app declares: the main action with the home and default
     * categories.
     */
    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Builds an FCM message from an event id and key-value pairs, all as strings; the pairs must
     * come in an even count, as an odd count makes keyValues[i + 1] throw.
     */
    private static RemoteMessage push(String eventId, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("eventId", eventId);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
