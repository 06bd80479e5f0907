/*
 * Keeps the phone's calls by id, together with a missed-call count, both guarded by the instance
 * lock. Requests to the server run on new threads. store and setCallsRead broadcast CALLS_UPDATED
 * after the lock is released. The launcher badge is this count plus ConversationsCache's unread
 * count, so updateBadgeCount and setCallsRead call ConversationsCache.updateBadge once the count
 * is set.
 */
package com.zenmevia.android.tablet.cache;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.data.Call;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.net.socket.event.CallChangedEvent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's calls as they change, and the number of missed calls for the launcher badge. Changes
 * are announced with CALLS_UPDATED.
 */
public class CallsCache {

    /**
     * Calls are placed by the phone, not on this tablet.
     */
    public static final boolean PLACE_CALLS_REMOTELY = true;

    public static final String CALLS_UPDATED = "com.zenmevia.android.tablet.CALLS_UPDATED";

    private static CallsCache instance;

    /**
     * A put for a known id replaces the call but keeps its first position, so getActiveCalls lists
     * calls in the order they were first seen.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private int missedCalls = 0;

    public static synchronized CallsCache getInstance() {
        if (instance == null) {
            instance = new CallsCache();
        }
        return instance;
    }

    /**
     * The phone dials the number; in the background.
     */
    public void placeCall(final String msisdn) {
        new Thread() {
            @Override
            public void run() {
                ApiResponse response = ApiClient.postAuthenticated("calls/place", ApiClient.json("msisdn", msisdn));
                JSONObject call = response.getData().optJSONObject("call");
                // A call is stored only when the answer is ok and carries a call object; a failure
                // is only logged, with no broadcast.
                if (response.isOk() && call != null) {
                    store(Call.fromJson(call));
                } else {
                    App.warn("placing a call failed: " + response.getErrorCode());
                }
            }
        }.start();
    }

    public synchronized List<Call> getActiveCalls() {
        List<Call> active = new ArrayList<Call>();
        for (Call call : calls.values()) {
            if (call.isActive()) {
                active.add(call);
            }
        }
        return active;
    }

    public void updateCall(CallChangedEvent event) {
        store(Call.fromEvent(event));
    }

    public void updateBadgeCount(int missedCalls) {
        synchronized (this) {
            this.missedCalls = missedCalls;
        }
        // Called outside the lock; updateBadge reads the new count back through
        // getMissedCallCount.
        ConversationsCache.updateBadge();
    }

    public synchronized int getMissedCallCount() {
        return missedCalls;
    }

    /**
     * All calls count as seen: here, and with sync on the phone too (not when the phone reported it).
     */
    public void setCallsRead(boolean sync) {
        synchronized (this) {
            for (Call call : new ArrayList<Call>(calls.values())) {
                // The result of withRead(true) replaces each entry under the same id, keeping its
                // place in the order.
                calls.put(call.getId(), call.withRead(true));
            }
            missedCalls = 0;
        }
        Broadcasts.send(CALLS_UPDATED);
        ConversationsCache.updateBadge();
        // With sync false, as when the phone itself reported the calls read, no request goes back
        // to the server.
        if (sync) {
            new Thread() {
                @Override
                public void run() {
                    ApiClient.postAuthenticated("calls/read", new JSONObject());
                }
            }.start();
        }
    }

    /**
     * Sends no broadcast and leaves the badge as it is.
     */
    public synchronized void clear() {
        calls.clear();
        missedCalls = 0;
    }

    private void store(Call call) {
        synchronized (this) {
            calls.put(call.getId(), call);
        }
        Broadcasts.send(CALLS_UPDATED);
    }
}
