/*
 * Builds the conversation list rows from the adapter's own list, which loadConversations fills at
 * construction and again on each update. setMultiSelect and onConfigurationUpdated only redraw the
 * rows and do not reload them. getView shows a bold name and an unread badge for unread
 * conversations, a date or time stamp, and an avatar. The avatar is the contact's picture through
 * ContactsCache, or a colored letter avatar when there is no contact. Taps on an avatar reach the
 * AvatarClickedCallback unless rows are being selected.
 */
package com.zenmevia.android.tablet.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.util.ContactDisplayUtil;
import com.zenmevia.android.tablet.util.MessageNumberParser;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;

import java.util.List;

/**
 * The rows of the conversation list, from ConversationsCache: avatar, display name, last message,
 * date and unread count. Row ids are conversation ids.
 */
public class ConversationsAdapter extends BaseAdapter {

    public interface AvatarClickedCallback {
        void onAvatarClicked(Conversation conversation);
    }

    protected final Activity activity;
    /**
     * Replaced only in update, so the row count stays the same between update calls even while the
     * cache changes.
     */
    private List<Conversation> conversations;
    private AvatarClickedCallback callback;
    private boolean multiSelect = false;

    public ConversationsAdapter(Activity activity) {
        this.activity = activity;
        // An override of loadConversations runs here, before the subclass's own fields are set.
        this.conversations = loadConversations();
    }

    /**
     * The rows: all conversations; a subclass may show a part of them, or others.
     */
    protected List<Conversation> loadConversations() {
        return ConversationsCache.getInstance().getConversations();
    }

    /**
     * While rows are being selected, the avatars take no taps.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // Redraws so each visible avatar gets or loses its click listener.
        notifyDataSetChanged();
    }

    /**
     * Draws the rows again, with the current time and date formats.
     */
    public void onConfigurationUpdated() {
        notifyDataSetChanged();
    }

    public void update() {
        // The new list is set before the notify, so getCount and getView read it when the list
        // redraws.
        conversations = loadConversations();
        notifyDataSetChanged();
    }

    public void setCallback(AvatarClickedCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    /**
     * The list asks for the old positions of checked rows after rows left, so a position past the
     * end answers an id no conversation has.
     */
    @Override
    public long getItemId(int position) {
        return position < conversations.size() ? conversations.get(position).getId() : 0;
    }

    @Override
    public boolean hasStableIds() {
        // With stable ids, checked rows follow their conversation when the order changes, as when
        // a new message moves a conversation to the top.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous row's values, so every view below is set again on each
        // call.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.conversation_list_item, parent, false);
        final Conversation conversation = conversations.get(position);
        ContactDisplayUtil.DisplayDetails details = ContactDisplayUtil.getDisplayDetails(conversation);

        TextView name = (TextView) row.findViewById(R.id.name);
        name.setText(details.getDisplayName());
        // This one test decides both the bold name and whether the unread badge is visible.
        boolean unread = conversation.getUnreadCount() > 0;
        name.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.snippet)).setText(
                MessageNumberParser.replaceNumbers(conversation.getSnippet(), false, false));
        ((TextView) row.findViewById(R.id.date)).setText(DateUtils.isToday(conversation.getDate())
                ? DateUtils.formatDateTime(activity, conversation.getDate(), DateUtils.FORMAT_SHOW_TIME)
                : DateUtils.formatDateTime(activity, conversation.getDate(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_MONTH));
        // For messages from today the date view shows only the time of day, otherwise the date
        // with an abbreviated month; both follow the current locale settings, which is why
        // onConfigurationUpdated redraws.
        TextView unreadCount = (TextView) row.findViewById(R.id.unread);
        unreadCount.setText(String.valueOf(conversation.getUnreadCount()));
        // GONE rather than INVISIBLE, so a read conversation leaves no empty space for the badge.
        unreadCount.setVisibility(unread ? View.VISIBLE : View.GONE);

        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        if (details.getContact() != null) {
            ContactsCache.getInstance().setAvatarImage(details.getContact(), avatar, true);
        } else {
            // Clears a contact tag left by a recycled row, so a picture still loading for that
            // earlier contact fails the tag check in ContactsCache and is not shown here.
            avatar.setTag(null);
            // The color is derived from the display name and the conversation id, so the same
            // conversation gets the same avatar on each redraw.
            avatar.setImageDrawable(new RoundedAvatarDrawable(ColoredAvatarUtil.create(activity,
                    details.getDisplayName().toString(), conversation.getId())));
        }
        // The lambda captures this row's conversation and reads callback only when tapped, so a
        // callback set after binding still works and a null callback ignores the tap.
        avatar.setOnClickListener(multiSelect ? null : v -> {
            if (callback != null) {
                callback.onAvatarClicked(conversation);
            }
        });
        // Must come after setOnClickListener, which makes the view clickable even when given null;
        // an unclickable avatar lets the tap reach the row during selection.
        avatar.setClickable(!multiSelect);
        return row;
    }
}
