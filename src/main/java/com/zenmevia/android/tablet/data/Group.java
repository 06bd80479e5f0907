/*
 * Friends group read from the API. fromJson copies the "users" array into a long array and leaves
 * it null when the key is absent.
 */
package com.zenmevia.android.tablet.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A friends group; its users are numbers in API form (digits only).
 */
public class Group {

    private final int id;
    private final String name;
    private final long[] users;

    public Group(int id, String name, long[] users) {
        this.id = id;
        this.name = name;
        this.users = users;
    }

    public static Group fromJson(JSONObject json) {
        JSONArray array = json.optJSONArray("users");
        long[] users = null;
        if (array != null) {
            users = new long[array.length()];
            for (int i = 0; i < users.length; i++) {
                users[i] = array.optLong(i);
            }
        }
        return new Group(json.optInt("id"), json.optString("name"), users);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long[] getUsers() {
        return users;
    }

    public int getUserCount() {
        // A null users array, from a missing "users" key, counts as 0, as does an empty JSON
        // array, so callers need no null check for a size.
        return users == null ? 0 : users.length;
    }
}
