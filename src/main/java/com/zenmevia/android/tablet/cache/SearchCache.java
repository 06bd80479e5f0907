package com.zenmevia.android.tablet.cache;

import com.zenmevia.android.tablet.data.Message;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches all messages on the phone, beyond those loaded here.
 */
public class SearchCache {

    /**
     * The hits of one conversation. It has no stored conversation behind it, so its id is negative:
     * -1 for the first result, -2 for the next, and so on.
     */
    public static class PartialConversation {
        private final int id;
        private final String msisdn;
        private final List<Message> messages;

        public PartialConversation(int id, String msisdn, List<Message> messages) {
            this.id = id;
            this.msisdn = msisdn;
            this.messages = messages;
        }

        public int getId() {
            return id;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

    /**
     * Blocks; null when the server cannot answer.
     */
    public static List<PartialConversation> search(String query) {
        ApiResponse response = ApiClient.postAuthenticated("search", ApiClient.json("query", query));
        if (!response.isOk()) {
            return null;
        }
        JSONArray results = response.getData().optJSONArray("results");
        List<PartialConversation> conversations = new ArrayList<PartialConversation>();
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            JSONArray array = result.optJSONArray("messages");
            List<Message> messages = new ArrayList<Message>();
            for (int j = 0; array != null && j < array.length(); j++) {
                messages.add(Message.fromJson(array.optJSONObject(j)));
            }
            conversations.add(new PartialConversation(-(i + 1), result.optString("address"), messages));
        }
        return conversations;
    }
}
