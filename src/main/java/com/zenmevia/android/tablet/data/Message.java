/*
 * Immutable text message built from API JSON, carrying its attachments as name, MIME type and
 * base64 content. fromJson fills the attachment list right after construction, since there is no
 * setter, and getAttachments hands out that same list. A scheduledDate of 0 means not scheduled,
 * which the message list relies on when it tests for a value above 0.
 */
package com.zenmevia.android.tablet.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message of a conversation, with its attachments.
 */
public class Message {

    /**
     * A file sent with a message; data is its content in base64.
     */
    public static class Attachment {
        public final String name;
        public final String mimeType;
        public final String data;

        public Attachment(String name, String mimeType, String data) {
            this.name = name;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    private final int id;
    private final int conversationId;
    private final String address;
    private final String body;
    private final long date;
    private final boolean incoming;
    /**
     * Delivery time of a scheduled message in milliseconds, or 0 when the JSON has no such key.
     */
    private final long scheduledDate;
    private final List<Attachment> attachments = new ArrayList<Attachment>();

    public Message(int id, int conversationId, String address, String body, long date, boolean incoming,
            long scheduledDate) {
        this.id = id;
        this.conversationId = conversationId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.incoming = incoming;
        this.scheduledDate = scheduledDate;
    }

    public static Message fromJson(JSONObject json) {
        // optInt, optLong and optBoolean default to 0 and false, so a message without
        // "scheduledDate" is unscheduled and one without "incoming" shows as sent.
        Message message = new Message(json.optInt("id"), json.optInt("conversationId"), json.optString("address"),
                json.optString("body"), json.optLong("date"), json.optBoolean("incoming"),
                json.optLong("scheduledDate"));
        // A missing "attachments" key gives null here, and the loop condition then adds nothing.
        JSONArray attachments = json.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            // Missing keys in an attachment entry become empty strings through optString.
            message.attachments.add(new Attachment(attachment.optString("name"), attachment.optString("mimeType"),
                    attachment.optString("data")));
        }
        return message;
    }

    public int getId() {
        return id;
    }

    public int getConversationId() {
        return conversationId;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public long getScheduledDate() {
        return scheduledDate;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
