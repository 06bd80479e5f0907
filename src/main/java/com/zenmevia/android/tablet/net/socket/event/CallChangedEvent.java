/*
 * Carries the fields of a call-change event as a plain bean with one getter and setter per field.
 * SocketConnection fills it from the event JSON through JSONUnmarshaller, passes it to the calls
 * cache, and reads its status to decide whether the missed-call badge count is updated.
 */
package com.zenmevia.android.tablet.net.socket.event;

/**
 * A call on the phone changed: from a push message or the socket connection.
 */
public class CallChangedEvent {

    private int callId;
    private long dateCall;
    private int duration;
    private String address;
    /**
     * A status code, compared with Call.Status constants such as RINGING and ACTIVE.
     */
    private int status;
    private boolean read;
    private boolean incoming;

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public long getDateCall() {
        return dateCall;
    }

    public void setDateCall(long dateCall) {
        this.dateCall = dateCall;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }
}
