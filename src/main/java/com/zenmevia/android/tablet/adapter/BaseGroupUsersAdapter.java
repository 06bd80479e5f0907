package com.zenmevia.android.tablet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGroupUsersAdapter extends BaseAdapter {

    public static class User {
        public User(String msisdn) {
            throw new UnsupportedOperationException("not yet");
        }

        public boolean isChecked() {
            throw new UnsupportedOperationException("not yet");
        }

        public void setChecked(boolean checked) {
            throw new UnsupportedOperationException("not yet");
        }

        public String getMsisdn() {
            throw new UnsupportedOperationException("not yet");
        }

        public String getName() {
            throw new UnsupportedOperationException("not yet");
        }
    }

    protected final List<User> users = new ArrayList<User>();

    public BaseGroupUsersAdapter(Context context) {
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
        throw new UnsupportedOperationException("not yet");
    }
}
