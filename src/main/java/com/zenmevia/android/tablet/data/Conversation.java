/*
 * Summary of one conversation. Its id and address are fixed, while the last-message snippet, its
 * date and the unread count change in place. fromJson maps the API keys "address" and "unread"
 * onto msisdn and unreadCount.
 */
package com.zenmevia.android.tablet.data;

import org.json.JSONObject;

/**
 * A conversation of the phone with one address: a number, a friends group ("group:<id>"), an MMS
 * group (numbers joined with ';') or the echo contact.
 */
public class Conversation {

    private final int id;
    private final String msisdn;
    private String snippet;
    private long date;
    private int unreadCount;

    public Conversation(int id, String msisdn, String snippet, long date, int unreadCount) {
        this.id = id;
        this.msisdn = msisdn;
        this.snippet = snippet;
        this.date = date;
        this.unreadCount = unreadCount;
    }

    public static Conversation fromJson(JSONObject json) {
        return new Conversation(json.optInt("id"), json.optString("address"), json.optString("snippet"),
                json.optLong("date"), json.optInt("unread"));
    }

    public int getId() {
        return id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getSnippet() {
        return snippet;
    }

    public long getDate() {
        return date;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Snippet and date change only together here, so the preview text and its time describe the
     * same message.
     */
    public void setLastMessage(String snippet, long date) {
        this.snippet = snippet;
        this.date = date;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
