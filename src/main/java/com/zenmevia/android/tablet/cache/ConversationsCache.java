package com.zenmevia.android.tablet.cache;

import android.content.Intent;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Message;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's conversations, newest first, and the messages of those opened so far. Changes are
 * announced with CONVERSATIONS_UPDATED and MESSAGES_UPDATED; the number of unread conversations goes
 * to the launcher badge. Methods that block are called on worker threads.
 */
public class ConversationsCache {

    public static final String CONVERSATIONS_UPDATED = "com.zenmevia.android.tablet.CONVERSATIONS_UPDATED";
    public static final String MESSAGES_UPDATED = "com.zenmevia.android.tablet.MESSAGES_UPDATED";

    private static ConversationsCache instance;

    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final Map<Integer, List<Message>> messages = new HashMap<Integer, List<Message>>();

    public static synchronized ConversationsCache getInstance() {
        if (instance == null) {
            instance = new ConversationsCache();
        }
        return instance;
    }

    /**
     * Unread conversations and missed calls together.
     */
    static void updateBadge() {
        App.getBadgeUpdater().updateBadgeCounter(getInstance().getUnreadCount()
                + CallsCache.getInstance().getMissedCallCount());
    }

    public synchronized List<Conversation> getConversations() {
        return new ArrayList<Conversation>(conversations);
    }

    public synchronized Conversation getConversation(String msisdn) {
        String address = I18n.normalizeMsisdn(msisdn);
        for (Conversation conversation : conversations) {
            if (I18n.normalizeMsisdn(conversation.getMsisdn()).equals(address)) {
                return conversation;
            }
        }
        return null;
    }

    public synchronized Conversation getConversation(int conversationId) {
        for (Conversation conversation : conversations) {
            if (conversation.getId() == conversationId) {
                return conversation;
            }
        }
        return null;
    }

    public synchronized int getUnreadCount() {
        int count = 0;
        for (Conversation conversation : conversations) {
            if (conversation.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads the list from the server; blocks. The broadcast reports the loading as finished even when
     * it failed, and the old list stays then.
     */
    public void updateConversations() {
        ApiResponse response = ApiClient.postAuthenticated("conversations/get", new JSONObject());
        if (response.isOk()) {
            JSONArray array = response.getData().optJSONArray("conversations");
            List<Conversation> loaded = new ArrayList<Conversation>();
            for (int i = 0; array != null && i < array.length(); i++) {
                loaded.add(Conversation.fromJson(array.optJSONObject(i)));
            }
            synchronized (this) {
                conversations.clear();
                conversations.addAll(loaded);
            }
        }
        Broadcasts.send(new Intent(CONVERSATIONS_UPDATED).putExtra("load_finished", true));
        updateBadge();
    }

    /**
     * Loads the list again and forgets the loaded messages; blocks.
     */
    public void forceUpdateConversations() {
        synchronized (this) {
            messages.clear();
        }
        updateConversations();
    }

    /**
     * Removes them here at once and on the phone in the background.
     */
    public void deleteConversations(final List<Integer> conversationIds) {
        synchronized (this) {
            for (Integer id : conversationIds) {
                conversations.remove(getConversation(id));
                messages.remove(id);
            }
        }
        Broadcasts.send(CONVERSATIONS_UPDATED);
        updateBadge();
        new Thread() {
            @Override
            public void run() {
                ApiResponse response = ApiClient.postAuthenticated("conversations/delete",
                        ApiClient.json("conversationIds", new JSONArray(conversationIds)));
                if (!response.isOk()) {
                    App.warn("deleting conversations failed: " + response.getErrorCode());
                }
            }
        }.start();
    }

    /**
     * Marks it read here at once and on the phone in the background.
     */
    public void setConversationRead(final int conversationId) {
        synchronized (this) {
            Conversation conversation = getConversation(conversationId);
            if (conversation == null || conversation.getUnreadCount() == 0) {
                return;
            }
            conversation.setUnreadCount(0);
        }
        Broadcasts.send(CONVERSATIONS_UPDATED);
        updateBadge();
        new Thread() {
            @Override
            public void run() {
                ApiClient.postAuthenticated("conversation/read", ApiClient.json("conversationId", conversationId));
            }
        }.start();
    }

    /**
     * For a push that changed the unread count: loads the list when asked to, else only shows the
     * count again.
     */
    public void updateUnreadConversations(final boolean refresh) {
        new Thread() {
            @Override
            public void run() {
                if (refresh) {
                    updateConversations();
                } else {
                    updateBadge();
                }
            }
        }.start();
    }

    /**
     * The messages of a conversation, oldest first: those loaded before, else from the server;
     * blocks. Null when they cannot be loaded.
     */
    public List<Message> getMessages(int conversationId) {
        synchronized (this) {
            if (messages.containsKey(conversationId)) {
                return new ArrayList<Message>(messages.get(conversationId));
            }
        }
        ApiResponse response = ApiClient.postAuthenticated("messages/get",
                ApiClient.json("conversationId", conversationId));
        if (!response.isOk()) {
            return null;
        }
        JSONArray array = response.getData().optJSONArray("messages");
        List<Message> loaded = new ArrayList<Message>();
        for (int i = 0; array != null && i < array.length(); i++) {
            loaded.add(Message.fromJson(array.optJSONObject(i)));
        }
        synchronized (this) {
            messages.put(conversationId, loaded);
        }
        return new ArrayList<Message>(loaded);
    }

    /**
     * The phone sends it; blocks. The answer holds the stored message.
     */
    public ApiResponse sendMessage(String address, String body, long scheduledDate, JSONArray attachments) {
        ApiResponse response = ApiClient.postAuthenticated("message/send", ApiClient.json("address", address,
                "body", body, "scheduledDate", scheduledDate, "attachments", attachments));
        if (response.isOk()) {
            onMessage(response.getData().optJSONObject("message"), false);
        }
        return response;
    }

    /**
     * A message the phone received or sent: it joins its conversation, which moves to the top; an
     * unknown conversation makes the list load again. Blocks in that case.
     */
    public void onMessage(JSONObject json, boolean received) {
        Message message = Message.fromJson(json);
        boolean known;
        synchronized (this) {
            List<Message> list = messages.get(message.getConversationId());
            if (list != null && !contains(list, message.getId())) {
                list.add(message);
            }
            Conversation conversation = getConversation(message.getConversationId());
            known = conversation != null;
            if (known) {
                conversation.setLastMessage(message.getBody(), message.getDate());
                if (received) {
                    conversation.setUnreadCount(conversation.getUnreadCount() + 1);
                }
                conversations.remove(conversation);
                conversations.add(0, conversation);
            }
        }
        if (known) {
            Broadcasts.send(CONVERSATIONS_UPDATED);
            updateBadge();
        } else {
            updateConversations();
        }
        Broadcasts.send(new Intent(MESSAGES_UPDATED).putExtra("new_message", received)
                .putExtra("conversation_id", message.getConversationId()));
    }

    public synchronized void clear() {
        conversations.clear();
        messages.clear();
    }

    private static boolean contains(List<Message> list, int messageId) {
        for (Message message : list) {
            if (message.getId() == messageId) {
                return true;
            }
        }
        return false;
    }
}
