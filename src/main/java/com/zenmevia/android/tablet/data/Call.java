/*
 * Immutable record of one phone call, built either from an API JSON object or from a socket
 * call-change event. Both factories feed the same seven fields to the one constructor. A change of
 * the read flag yields a new copy through withRead, so a holder of an older instance keeps its own
 * view of it.
 */
package com.zenmevia.android.tablet.data;

import com.zenmevia.android.tablet.net.socket.event.CallChangedEvent;

import org.json.JSONObject;

/**
 * A call on the phone.
 */
public class Call {

    /**
     * Status codes are plain ints. isActive counts only the first two as still going, so ENDED,
     * MISSED, or a 0 that optInt gives for a missing "status", all count as over.
     */
    public static final class Status {
        public static final int RINGING = 1;
        public static final int ACTIVE = 2;
        public static final int ENDED = 3;
        public static final int MISSED = 4;
    }

    private final int id;
    private final String address;
    private final long date;
    private final int duration;
    private final int status;
    private final boolean read;
    private final boolean incoming;

    public Call(int id, String address, long date, int duration, int status, boolean read, boolean incoming) {
        this.id = id;
        this.address = address;
        this.date = date;
        this.duration = duration;
        this.status = status;
        this.read = read;
        this.incoming = incoming;
    }

    public static Call fromJson(JSONObject json) {
        // Missing keys take the opt defaults: 0 for numbers, false for flags and an empty string
        // for the address.
        return new Call(json.optInt("id"), json.optString("address"), json.optLong("date"), json.optInt("duration"),
                json.optInt("status"), json.optBoolean("read"), json.optBoolean("incoming"));
    }

    public static Call fromEvent(CallChangedEvent event) {
        return new Call(event.getCallId(), event.getAddress(), event.getDateCall(), event.getDuration(),
                event.getStatus(), event.isRead(), event.isIncoming());
    }

    public Call withRead(boolean read) {
        return new Call(id, address, date, duration, status, read, incoming);
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Ringing or talking, i.e. not over yet.
     */
    public boolean isActive() {
        return status == Status.RINGING || status == Status.ACTIVE;
    }
}
