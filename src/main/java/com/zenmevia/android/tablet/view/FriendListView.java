package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FriendListView extends ListView {

    public interface Callback {
        void onFriendSelected(String msisdn);

        void onRefreshFinished();
    }

    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        throw new UnsupportedOperationException("not yet");
    }

    public void loadData() {
        throw new UnsupportedOperationException("not yet");
    }

    public void refresh() {
        throw new UnsupportedOperationException("not yet");
    }
}
