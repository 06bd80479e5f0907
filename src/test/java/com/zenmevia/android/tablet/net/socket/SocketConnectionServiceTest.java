/*
 * Robolectric tests of the socket connection service against the fake server from ServerTestCase,
 * each starting the service through start. They cover connecting and loading contacts, and
 * refreshing contacts when the scheduled alarm fires. They also check that destroying the service
 * drops the connection, the alarm and stray attachment files. The remaining tests cover staying
 * idle without a network, stopping without credentials or after a password change, and counting a
 * missed call sent over the open stream.
 */
package com.zenmevia.android.tablet.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.db.AttachmentsDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import standin.Json;

public class SocketConnectionServiceTest extends ServerTestCase {

    @Test
    public void connectsWhileStartedWithTheContactsAlarmAndCleansUpOnStop() throws Exception {
        signIn();
        // A file in the attachments folder that nothing refers to; the test expects it to be gone
        // once the service is destroyed.
        File orphan = new File(AttachmentsDb.getFolder(), "orphan.jpg");
        orphan.createNewFile();
        ServiceController<SocketConnectionService> service = start();
        // openStreams counts the server's open connections for the account, so 1 means exactly one
        // socket is up.
        await("connected", () -> server.openStreams(MSISDN) == 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await("alarm", () -> alarms.peekNextScheduledAlarm() != null);

        await("contacts loaded on connect", () -> ContactsCache.getInstance().getContact("+4366033333333") != null);
        synchronized (server) {
            // The new contact exists only on the server, so seeing it in the cache below shows
            // that firing the alarm caused a fresh load.
            server.account(MSISDN).contacts.add(Json.obj("id", 24, "name", "Dora Lang",
                    "numbers", java.util.List.of(Json.obj("msisdn", "+4366044444444", "type", "mobile"))));
        }
        // Sends the alarm's PendingIntent by hand instead of advancing the clock.
        alarms.peekNextScheduledAlarm().operation.send();
        await("contacts updated by the alarm", () -> ContactsCache.getInstance().getContact("+4366044444444") != null);

        service.destroy();
        await("disconnected", () -> SocketConnectionService.getStatus() == SocketConnection.ConnectionStatus.DISCONNECTED);
        await("alarm gone", () -> alarms.peekNextScheduledAlarm() == null);
        await("orphan removed", () -> !orphan.exists());
    }

    @Test
    public void noNetworkNoConnection() {
        signIn();
        // A null active network makes the connectivity check report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceController<SocketConnectionService> service = start();
        // A scheduled alarm shows the start command was handled; the service then opens no stream
        // and does not stop itself.
        await("handled", () -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm() != null);
        assertEquals(0, server.openStreams(MSISDN));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopsWithoutCredentialsAndForgetsAWrongPassword() {
        // Without signIn no credentials are stored, so the service stops itself.
        ServiceController<SocketConnectionService> service = start();
        await("stopped", () -> shadowOf(service.get()).isStoppedBySelf());

        // Stores a password the server no longer accepts for this number; after the next start the
        // service is expected to stop, drop the password and keep the number.
        App.getPreferences().setMsisdnPassword(MSISDN, "changed-on-the-phone");
        start();
        await("stopped after 101", () -> shadowOf(app).getNextStoppedService() != null);
        assertNull(App.getPreferences().getPassword());
        assertEquals(MSISDN, App.getPreferences().getMsisdn());
    }

    @Test
    public void callMissedWhileConnectedSetsTheMissedCallCount() {
        signIn();
        start();
        await("connected", () -> server.openStreams(MSISDN) == 1);
        // The server places a call from the phone and returns its record; the id goes through
        // Number so any numeric JSON type converts to int.
        int callId = ((Number) server.phoneCall(MSISDN, "+4366033333333").get("id")).intValue();
        server.phoneCallStatus(MSISDN, callId, Call.Status.MISSED);
        // one missed call in the seed
        await("missed calls", () -> CallsCache.getInstance().getMissedCallCount() == 2);
    }

    @Test
    public void passwordChangedOnThePhoneWhileConnectedIsForgotten() {
        signIn();
        start();
        await("connected", () -> server.openStreams(MSISDN) == 1);
        // The password changes while the stream is open, so the service learns of it over the
        // connection rather than at start.
        server.phoneChangePassword(MSISDN, "changed-on-the-phone");
        await("stopped after 101", () -> shadowOf(app).getNextStoppedService() != null);
        assertNull(App.getPreferences().getPassword());
    }

    /**
     * Builds and creates the service, then delivers one start command with flags 0 and start id 1,
     * as startService would.
     */
    private static ServiceController<SocketConnectionService> start() {
        return Robolectric.buildService(SocketConnectionService.class).create().startCommand(0, 1);
    }
}
