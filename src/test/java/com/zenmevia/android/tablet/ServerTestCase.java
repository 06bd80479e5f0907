/*
 * Base for the app tests. Before each test it starts a StandInServer on port 0 and writes its API
 * and OAuth URLs into the default shared preferences, where the App reads its server addresses.
 * After each test it disconnects the socket, stops the server, deletes every FirebaseApp, nulls
 * the static singletons, socket fields and Dagger graph, and clears the auth handlers, so the next
 * test in the same JVM starts empty. Subclasses use signIn, payForSubscription and await.
 */
package com.zenmevia.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.zenmevia.android.mirror.util.MirrorPreferences;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.net.socket.SocketConnection;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;
import com.zenmevia.android.tablet.util.SubscriptionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Json;
import standin.StandInServer;

/**
 * Runs the real App from the manifest against the stand-in server, started on a free port for each
 * test; the app reaches it through the address settings. The app's singletons live in static
 * fields, which outlive a Robolectric test, so they are reset after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * The account signIn logs into; tests look up its data on the server by this msisdn.
     */
    protected static final String MSISDN = "+4366012345678";
    protected static final String PASSWORD = "secret";

    protected StandInServer server;
    protected App app;

    @Before
    public void startServer() {
        // Port 0 asks for a free port, so tests never collide on a fixed one.
        server = StandInServer.start(0);
        app = (App) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the addresses are in place before the test code reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_base_url", server.apiUrl())
                .putString("google_oauth_base_url", server.oauthUrl())
                .commit();
    }

    @After
    public void stopServer() throws Exception {
        // Read by reflection because the field is private; it stays null when no socket was ever
        // opened.
        SocketConnection connection = (SocketConnection) staticField(SocketConnectionService.class, "connection").get(null);
        if (connection != null) {
            // Disconnects before the server stops, so the connection is not left pointing at a
            // closed port.
            connection.disconnect();
        }
        server.stop();
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app)) {
            firebaseApp.delete();
        }
        // Each listed class keeps its singleton in a static field named "instance"; teardown fails
        // with NoSuchFieldException if one is missing.
        for (Class<?> singleton : new Class<?>[] { ConversationsCache.class, ContactsCache.class, GroupsCache.class,
                CallsCache.class, SubscriptionUtil.class, MirrorPreferences.class }) {
            staticField(singleton, "instance").set(null, null);
        }
        staticField(SocketConnectionService.class, "connection").set(null, null);
        staticField(SocketConnectionService.class, "handler").set(null, null);
        staticField(DaggerApp.class, "applicationGraph").set(null, null);
        ((List<?>) staticField(App.class, "authHandlers").get(null)).clear();
    }

    protected void signIn() {
        // login returns 0 on success.
        assertEquals(0, App.getApiAuthHandler().login(MSISDN, PASSWORD));
    }

    /**
     * Test code only: the stand-in's subscription answers active from now on.
     */
    protected void payForSubscription() {
        // From now on, subscription/get answers status 1 with an expiry one day (86400000 ms)
        // ahead and no credit.
        server.handle("subscription/get", (account, request) -> Json.obj("errorCode", 0, "status", 1,
                "expiryDate", System.currentTimeMillis() + 86400000L, "credit", 0));
    }

    /**
     * Runs the main looper until the condition holds, while worker threads do their part.
     */
    protected static void await(String what, BooleanSupplier condition) {
        // Allows 10 seconds. Each round idles the main looper, tests the condition, and then
        // sleeps 10 ms so worker threads can progress; the condition is checked once more before
        // the timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets teardown read and write private static fields.
        field.setAccessible(true);
        return field;
    }
}
