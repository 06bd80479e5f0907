/*
 * Keeps a streaming HTTP connection to the API server's events endpoint open on one background
 * thread, retrying after each end or failure until disconnect. The thread signs in when needed,
 * sends a GET with the session token and skips the headers. It then parses each non-blank line as
 * JSON and hands it to handleEvent, which refreshes the conversation, contact, group and call
 * caches or rebroadcasts device events within the app. status, closed and socket are volatile
 * because the reader thread writes them while other threads read them. After disconnect this
 * object does not connect again.
 */
package com.zenmevia.android.tablet.net.socket;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.tablet.net.socket.event.CallChangedEvent;
import com.zenmevia.android.tablet.util.Preferences;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLSocketFactory;

/**
 * The live connection to the API server's event stream: one JSON event per line, read on a thread
 * of its own. Events update the caches; the device events go out as SOCKET_EVENT_RECEIVED
 * broadcasts with the event's name as category. A lost connection is opened again after a pause.
 */
public class SocketConnection {

    public enum ConnectionStatus {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Pause in milliseconds between the end of one attempt and the next, failed sign-ins included.
     */
    private static final long RECONNECT_DELAY = 5000;

    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile boolean closed = false;
    private volatile Socket socket;
    /**
     * Set once by connect and never cleared, so a second connect, even after disconnect, does
     * nothing.
     */
    private Thread reader;

    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Synchronized with the check in disconnect, so at most one reader thread is ever created.
     */
    public synchronized void connect() {
        if (reader != null) {
            return;
        }
        status = ConnectionStatus.CONNECTING;
        reader = new Thread("SocketConnectionReader") {
            @Override
            public void run() {
                // Each turn is one connection attempt; an interrupt from disconnect during the
                // pause ends the thread at once.
                while (!closed) {
                    readEvents();
                    // Set after every attempt, whether it ended cleanly, failed or never
                    // connected.
                    status = ConnectionStatus.DISCONNECTED;
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        reader.start();
    }

    public void disconnect() {
        // closed is set before the socket is closed, so the reader treats the resulting read error
        // as a shutdown; closing the socket wakes a readLine blocked waiting for data.
        closed = true;
        closeSocket();
        synchronized (this) {
            if (reader != null) {
                // The interrupt cuts short the reconnect pause if the thread is sleeping.
                reader.interrupt();
            }
        }
        status = ConnectionStatus.DISCONNECTED;
    }

    /**
     * Sends an event to the server; false when not connected or refused. Blocks.
     */
    public boolean send(JSONObject message) {
        // Events go out through a separate API call, not the stream socket; the stream only has to
        // be up.
        if (status != ConnectionStatus.CONNECTED) {
            return false;
        }
        return ApiClient.postAuthenticated("events/send", ApiClient.json("event", message)).isOk();
    }

    /**
     * Reads the stream until it ends or fails. It is a plain HTTP/1.0 request on a socket of its own,
     * so that disconnect can end a read that is waiting for the next event.
     */
    private void readEvents() {
        ApiAuthHandler authHandler = App.getApiAuthHandler();
        // Without a session, a failed sign-in ends this attempt and the loop retries after the
        // pause.
        if (!authHandler.isAuthenticated() && !authenticate(authHandler)) {
            return;
        }
        try {
            URL url = new URL(App.getPreferences().getApiBaseUrl() + "events?authToken="
                    + URLEncoder.encode(authHandler.getAuthToken(), "UTF-8"));
            // Example: an https URL without a port gives 443, an http one gives 80.
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            // The socket is stored in the field before any data moves, so disconnect can close it
            // from another thread.
            socket = "https".equals(url.getProtocol()) ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port)
                    : new Socket(url.getHost(), port);
            // disconnect may have run while the socket was opening and found nothing to close;
            // returning here lets finally close the new socket.
            if (closed) {
                return;
            }
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // An HTTP/1.0 request keeps the reply free of chunked encoding, so each event arrives
            // as a raw line and the end of the stream shows as readLine returning null.
            out.write("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String statusLine = in.readLine();
            // The spaces around the code, as in "HTTP/1.1 401 Unauthorized", keep it from matching
            // digits elsewhere in the line.
            if (statusLine != null && statusLine.contains(" 401 ")) {
                // the server forgot the session: sign in again before the next attempt
                authenticate(authHandler);
                return;
            }
            // Any other status, or no reply at all, ends the attempt without a new sign-in.
            if (statusLine == null || !statusLine.contains(" 200 ")) {
                return;
            }
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // the events follow the headers
            }
            // The status becomes CONNECTED only after the server accepted the request, and send
            // checks for that.
            status = ConnectionStatus.CONNECTED;
            for (String line; !closed && (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    // A line that is not JSON throws a JSONException, which ends this connection
                    // just as an I/O error does.
                    handleEvent(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            // Errors caused by disconnect closing the socket are not logged.
            if (!closed) {
                App.error("socket connection lost", e);
            }
        } finally {
            closeSocket();
        }
    }

    /**
     * Signs in again. A wrong password (101), e.g. one changed on the phone, is forgotten and the
     * service stops, as SocketConnectionService does.
     */
    private static boolean authenticate(ApiAuthHandler authHandler) {
        int result = authHandler.authenticate();
        // Clearing the password but keeping the number makes the base handler's authenticate
        // return 101 without a request from then on.
        if (result == 101) {
            Preferences preferences = App.getPreferences();
            preferences.setMsisdnPassword(preferences.getMsisdn(), null);
            SocketConnectionService.stop();
        }
        // Only 0 counts as success; an unreachable server leaves the credentials as they are, and
        // the loop retries.
        return result == 0;
    }

    private void closeSocket() {
        // Copied to a local so the field cannot change between the null check and close.
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                App.error("failed to close the socket connection", e);
            }
        }
    }

    private void handleEvent(JSONObject event) {
        String type = event.optString("type");
        App.debug("socket event " + type);
        switch (type) {
            case "ConnectedEvent":
                // whatever changed while not connected
                ConversationsCache.getInstance().updateConversations();
                ContactsCache.getInstance().updateContacts();
                ContactsCache.getInstance().updateFriends();
                GroupsCache.getInstance().update(true);
                break;
            case "MessageReceivedEvent":
                // The flag is true here and false for MessageSentEvent, the only difference
                // between the two cases.
                ConversationsCache.getInstance().onMessage(event.optJSONObject("message"), true);
                break;
            case "MessageSentEvent":
                ConversationsCache.getInstance().onMessage(event.optJSONObject("message"), false);
                break;
            case "ConversationsChangedEvent":
                ConversationsCache.getInstance().updateConversations();
                break;
            case "ContactsChangedEvent":
                ContactsCache.getInstance().updateContacts();
                break;
            case "GroupsChangedEvent":
                GroupsCache.getInstance().update(true);
                break;
            case "CallChangedEvent":
                try {
                    // The whole event JSON is unmarshalled into a CallChangedEvent; any exception
                    // here, in the cache update or in the badge update, is logged and the event
                    // dropped.
                    CallChangedEvent call = JSONUnmarshaller.unmarshall(event.toString(), CallChangedEvent.class);
                    CallsCache.getInstance().updateCall(call);
                    // as the call push: the missed calls count once the call is neither ringing nor active
                    if (call.getStatus() != Call.Status.RINGING && call.getStatus() != Call.Status.ACTIVE) {
                        CallsCache.getInstance().updateBadgeCount(event.optInt("badgeCount"));
                    }
                } catch (Exception e) {
                    App.error("malformed call event", e);
                }
                break;
            case "CallsReadEvent":
                CallsCache.getInstance().setCallsRead(false);
                break;
            case "DeviceInitializingEvent":
            // Both device events share one broadcast action; the type as category lets a receiver
            // filter for one of them, and the full event travels as the event_data string.
            case "DevicePushErrorEvent":
                Context context = App.getContext();
                Intent intent = new Intent("com.zenmevia.android.tablet.SOCKET_EVENT_RECEIVED");
                intent.addCategory(type);
                intent.putExtra("event_data", event.toString());
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                break;
            // Unknown types are ignored, so new server events do not end the stream.
            default:
                break;
        }
    }
}
