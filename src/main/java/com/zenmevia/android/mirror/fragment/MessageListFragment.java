/*
 * Shows one conversation's messages and marks the conversation read when a new message arrives,
 * deferring that while the fragment is paused. onPause sets paused. onNewMessage either marks the
 * conversation read at once or sets hasNewMessage. onResume applies the deferred mark before it
 * clears paused.
 */
package com.zenmevia.android.mirror.fragment;

import android.util.Log;
import android.view.View;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.fragment.BaseMessageListFragment;

public class MessageListFragment extends BaseMessageListFragment implements MessageListFragmentInterface {

    /**
     * Set in onPause and cleared only at the end of onResume, so a message handled during
     * super.onResume still counts as arriving while paused.
     */
    private boolean paused;

    /**
     * if a new message was received during pause i.e. while this fragment is not visible
     */
    private boolean hasNewMessage;

    public MessageListFragment() {
        paused = false;
        hasNewMessage = false;
    }

    @Override
    public Conversation getConversation() {
        return ConversationsCache.getInstance().getConversation(conversationId);
    }

    @Override
    public int getGroupId() {
        // Returns 0 when no conversation is cached for the id, or when its msisdn is not a group
        // chat.
        Conversation conversation = ConversationsCache.getInstance().getConversation(conversationId);
        if (conversation != null && Contact.isGroupChat(conversation.getMsisdn())) {
            return Contact.getGroupId(conversation.getMsisdn());
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(addAttachment)) {
            // The popup opens first, and the click is still passed to the base class afterwards.
            openAttachmentPopup(v);
        }
        super.onClick(v);
    }

    @Override
    protected void onNewMessage() {
        Log.d(App.getLogTag(), "MessageListFragment.onNewMessage");
        super.onNewMessage();
        if (paused) {
            hasNewMessage = true;
        } else {
            Log.d(App.getLogTag(), "MessageListFragment.onNewMessage: marking conversation as read");
            ConversationsCache.getInstance().setConversationRead(conversationId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasNewMessage) {
            Log.d(App.getLogTag(), "MessageListFragment.onResume: marking conversation as read");

            hasNewMessage = false;
            ConversationsCache.getInstance().setConversationRead(conversationId);
        }
        paused = false;
    }

    @Override
    public void setConversationId(int conversationId, boolean async) {
        Log.d(App.getLogTag(), "MessageListFragment.setConversationData");
        // Cleared before switching, so a mark-read pending for the previous conversation is not
        // applied to the new one.
        hasNewMessage = false;
        super.setConversationId(conversationId, async);
    }

    @Override
    protected void updateAttachmentsView() {
        // The add button shows only while there are fewer than four attachments: with 3 it is
        // visible, with 4 it is gone.
        addAttachment.setVisibility(attachments.size() < 4 ? View.VISIBLE : View.GONE);
        super.updateAttachmentsView();
    }

    @Override
    protected int getMessageDetailHorizontalOffset(View anchor) {
        // The message detail gets no horizontal shift from its anchor.
        return 0;
    }
}
