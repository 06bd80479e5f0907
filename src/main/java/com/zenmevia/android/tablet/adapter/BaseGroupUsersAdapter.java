package com.zenmevia.android.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of people to pick for a group: name, number and a checkbox that the subclass sets up.
 */
public abstract class BaseGroupUsersAdapter extends BaseAdapter {

    public static class User {
        private final String msisdn;
        private final String name;
        private boolean checked;

        /**
         * Named after the contact, or after the number when it is no contact or has no name.
         */
        public User(String msisdn) {
            this.msisdn = msisdn;
            Contact contact = ContactsCache.getInstance().getContact(msisdn);
            this.name = contact == null || contact.getName() == null ? msisdn : contact.getName();
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getName() {
            return name;
        }
    }

    protected final List<User> users = new ArrayList<User>();

    private final LayoutInflater inflater;

    public BaseGroupUsersAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    protected abstract void handleCheckbox(CheckBox checkBox, User user);

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.group_user_item_view, parent, false);
        User user = getItem(position);
        ((TextView) row.findViewById(R.id.name)).setText(user.getName());
        ((TextView) row.findViewById(R.id.number)).setText(user.getMsisdn());
        handleCheckbox((CheckBox) row.findViewById(R.id.checkbox), user);
        return row;
    }
}
