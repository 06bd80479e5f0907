/*
 * Holds the groups by id, filled by update and refreshed one group at a time from any answer that
 * carries a group object. The map and the loaded flag share the instance lock, and no network
 * request holds it. update and fetchGroupUsers block on the caller's thread. Adding users, leaving
 * and renaming each start their own thread, and leaving and renaming report to GroupCallback from
 * that thread. Successful changes broadcast GROUPS_UPDATED once the lock is released. clear resets
 * loaded, so the next update(false) loads again.
 */
package com.zenmevia.android.tablet.cache;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.data.Group;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The friends groups the account is in. Changes are announced with GROUPS_UPDATED.
 */
public class GroupsCache {

    public static final String GROUPS_UPDATED = "com.zenmevia.android.tablet.GROUPS_UPDATED";

    /**
     * Results of leaving and renaming; they may come on any thread.
     */
    public interface GroupCallback {
        void onError(int errorCode);

        void onGroupRenamed(int groupId);

        /**
         * @param groupIds the groups left
         * @param left whether their conversations were deleted with them
         */
        void onGroupsLeft(int[] groupIds, boolean left);
    }

    private static GroupsCache instance;

    /**
     * Keeps the order of the groups/get answer; storeGroup replaces a known id in place and
     * appends a new one.
     */
    private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    /**
     * Set only after a successful load, so after a failed load the next update(false) tries again.
     */
    private boolean loaded = false;

    public static synchronized GroupsCache getInstance() {
        if (instance == null) {
            instance = new GroupsCache();
        }
        return instance;
    }

    public synchronized Group getGroup(int groupId) {
        return groups.get(groupId);
    }

    public synchronized String getGroupName(int groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : group.getName();
    }

    /**
     * Loads the groups when forced or not loaded yet; blocks.
     */
    public void update(boolean force) {
        synchronized (this) {
            if (loaded && !force) {
                return;
            }
        }
        // The lock is released before this request, so reads of the cache do not wait on the
        // network.
        ApiResponse response = ApiClient.postAuthenticated("groups/get", new JSONObject());
        if (response.isOk()) {
            JSONArray array = response.getData().optJSONArray("groups");
            synchronized (this) {
                // Cleared before refilling, so groups missing from the answer are dropped; a
                // repeated id keeps its first position and its last value.
                groups.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    Group group = Group.fromJson(array.optJSONObject(i));
                    groups.put(group.getId(), group);
                }
                loaded = true;
            }
            Broadcasts.send(GROUPS_UPDATED);
        }
    }

    /**
     * Loads the group with its users; blocks. Returns the error code: 99 leaves the cached group.
     */
    public int fetchGroupUsers(int groupId) {
        ApiResponse response = ApiClient.postAuthenticated("group/users", ApiClient.json("groupId", groupId));
        // storeGroup ignores an answer that is not ok or has no group, so the cached group then
        // stays unchanged.
        storeGroup(response);
        return response.getErrorCode();
    }

    public void addGroupUsers(final int groupId, final long[] msisdns) {
        new Thread() {
            @Override
            public void run() {
                JSONArray users = new JSONArray();
                // The numbers go into the request as JSON numbers, not strings.
                for (long msisdn : msisdns) {
                    users.put(msisdn);
                }
                ApiResponse response = ApiClient.postAuthenticated("group/add",
                        ApiClient.json("groupId", groupId, "msisdns", users));
                // On success the returned group, with its new users, replaces the cached one; a
                // failure is only logged and no one else is told.
                if (!storeGroup(response)) {
                    App.warn("adding group users failed: " + response.getErrorCode());
                }
            }
        }.start();
    }

    /**
     * Leaves the groups in the background; with deleteConversation the phone deletes their
     * conversations too (the callers have removed them here already).
     */
    public void leaveGroups(final int[] groupIds, final boolean deleteConversation, final GroupCallback callback) {
        new Thread() {
            @Override
            public void run() {
                JSONArray ids = new JSONArray();
                for (int id : groupIds) {
                    ids.put(id);
                }
                ApiResponse response = ApiClient.postAuthenticated("group/leave",
                        ApiClient.json("groupIds", ids, "deleteConversation", deleteConversation));
                // On failure every group stays cached and only the callback hears of it; callback
                // may be null here.
                if (!response.isOk()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode());
                    }
                    return;
                }
                // Locks the cache itself, since this inside the anonymous Thread would be the
                // thread.
                synchronized (GroupsCache.this) {
                    for (int id : groupIds) {
                        // id is boxed to an Integer, matching the map's keys.
                        groups.remove(id);
                    }
                }
                Broadcasts.send(GROUPS_UPDATED);
                if (callback != null) {
                    callback.onGroupsLeft(groupIds, deleteConversation);
                }
            }
        }.start();
    }

    /**
     * Unlike leaveGroups, this needs a non-null callback, which is called on the new thread.
     */
    public void renameGroup(final int groupId, final String name, final GroupCallback callback) {
        new Thread() {
            @Override
            public void run() {
                ApiResponse response = ApiClient.postAuthenticated("group/rename",
                        ApiClient.json("groupId", groupId, "name", name));
                // The renamed group from the answer replaces the cached one and is broadcast
                // before the callback runs.
                if (storeGroup(response)) {
                    callback.onGroupRenamed(groupId);
                } else {
                    callback.onError(response.getErrorCode());
                }
            }
        }.start();
    }

    /**
     * Sends no broadcast; screens keep what they show until the next update.
     */
    public synchronized void clear() {
        groups.clear();
        loaded = false;
    }

    private boolean storeGroup(ApiResponse response) {
        // Success needs both an ok answer and a group object; any other answer changes nothing and
        // returns false.
        JSONObject json = response.getData().optJSONObject("group");
        if (!response.isOk() || json == null) {
            return false;
        }
        Group group = Group.fromJson(json);
        synchronized (this) {
            groups.put(group.getId(), group);
        }
        Broadcasts.send(GROUPS_UPDATED);
        return true;
    }
}
