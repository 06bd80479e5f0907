package com.zenmevia.android.tablet.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmevia.android.tablet.data.Conversation;

public class ConversationsAdapter extends BaseAdapter {

    public interface AvatarClickedCallback {
        void onAvatarClicked(Conversation conversation);
    }

    public ConversationsAdapter(Activity activity) {
    }

    public void setMultiSelect(boolean multiSelect) {
        throw new UnsupportedOperationException("not yet");
    }

    public void onConfigurationUpdated() {
        throw new UnsupportedOperationException("not yet");
    }

    public void update() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setCallback(AvatarClickedCallback callback) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Object getItem(int position) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public long getItemId(int position) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("not yet");
    }
}
