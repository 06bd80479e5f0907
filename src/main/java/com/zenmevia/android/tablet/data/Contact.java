package com.zenmevia.android.tablet.data;

import com.zenmevia.android.tablet.i18n.I18n;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A contact of the phone's address book, with its numbers in canonical form.
 */
public class Contact {

    /**
     * The built-in conversation that answers every message with the same text.
     */
    public static final String ECHO_CONTACT_ADDRESS = "echo";
    public static final String ECHO_CONTACT_NAME = "Zenmevia Echo";

    private static final String GROUP_PREFIX = "group:";

    private final int id;
    private final String name;
    private final List<String> msisdns = new ArrayList<String>();
    private final Map<String, String> msisdnTypes = new HashMap<String, String>();

    public Contact(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Contact fromJson(JSONObject json) {
        Contact contact = new Contact(json.optInt("id"), json.optString("name", null));
        JSONArray numbers = json.optJSONArray("numbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject number = numbers.optJSONObject(i);
            contact.addMsisdn(number.optString("msisdn"), number.isNull("type") ? null : number.optString("type"));
        }
        return contact;
    }

    public static boolean isGroupChat(String msisdn) {
        return msisdn != null && msisdn.startsWith(GROUP_PREFIX);
    }

    /**
     * An MMS group is addressed by its member numbers joined with ';'.
     */
    public static boolean isMmsGroupChat(String msisdn) {
        return msisdn != null && msisdn.indexOf(';') >= 0;
    }

    /**
     * The id encoded in a group chat address, e.g. 7 for "group:7"; 0 for any other address.
     */
    public static int getGroupId(String msisdn) {
        if (!isGroupChat(msisdn)) {
            return 0;
        }
        try {
            return Integer.parseInt(msisdn.substring(GROUP_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void addMsisdn(String msisdn, String type) {
        String normalized = I18n.normalizeMsisdn(msisdn);
        msisdns.add(normalized);
        if (type != null) {
            msisdnTypes.put(normalized, type);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getMsisdns() {
        return msisdns;
    }

    public String getMsisdnType(String msisdn) {
        return msisdnTypes.get(I18n.normalizeMsisdn(msisdn));
    }
}
