/*
 * Shows the friends sorted by display name and reports taps. loadData blocks while the contacts
 * cache updates its friends, stores the new number list and signals onRefreshFinished; refresh
 * then rebuilds the adapter rows from that list, using the number wherever the cache has no name.
 * The rows list is shared with the SimpleAdapter, so it is cleared and refilled in place, and
 * onItemClick reads the tapped number from the same sorted row order.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The friends (numbers that use the app too), by name; a tap reports the friend's number.
 */
public class FriendListView extends ListView implements AdapterView.OnItemClickListener {

    public interface Callback {
        void onFriendSelected(String msisdn);

        void onRefreshFinished();
    }

    private Callback callback;
    /**
     * Written by loadData off the main thread and read by refresh; volatile makes the new list
     * reference visible there.
     */
    private volatile List<String> friends = new ArrayList<String>();
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[] { "name", "msisdn" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        setOnItemClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Fetches the friends from the server; blocks, so it runs off the main thread.
     */
    public void loadData() {
        ContactsCache.getInstance().updateFriends();
        friends = ContactsCache.getInstance().getFriends();
        if (callback != null) {
            callback.onRefreshFinished();
        }
    }

    public void refresh() {
        rows.clear();
        for (String msisdn : friends) {
            Contact contact = ContactsCache.getInstance().getContact(msisdn);
            Map<String, String> row = new HashMap<String, String>();
            // A missing contact or name shows the number instead, so the sort below never compares
            // a null name.
            row.put("name", contact == null || contact.getName() == null ? msisdn : contact.getName());
            row.put("msisdn", msisdn);
            rows.add(row);
        }
        Collections.sort(rows, (a, b) -> a.get("name").compareTo(b.get("name")));
        ((SimpleAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
            callback.onFriendSelected(rows.get(position).get("msisdn"));
        }
    }
}
