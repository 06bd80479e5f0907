/*
 * Message list for search results, loaded either by conversation id or from a partial conversation
 * with search patterns. It follows the same pause pattern as the plain message list: a new message
 * while paused sets hasNewMessage, and onResume marks the conversation read. Marking read happens
 * only while the inherited conversation field is null. The conversation is always looked up
 * through getCorrectConversationId rather than a stored id.
 */
package com.zenmevia.android.mirror.fragment;

import android.view.View;

import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.SearchCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.fragment.BaseMessageSearchListFragment;

import java.util.List;
import java.util.regex.Pattern;

public class MessageSearchListFragment extends BaseMessageSearchListFragment implements MessageListFragmentInterface {

    private boolean paused;

    /**
     * if a new message was received during pause i.e. while this fragment is not visible
     */
    private boolean hasNewMessage;

    public MessageSearchListFragment() {
        paused = false;
        hasNewMessage = false;
    }

    @Override
    public Conversation getConversation() {
        return ConversationsCache.getInstance().getConversation(getCorrectConversationId());
    }

    @Override
    public int getGroupId() {
        // Returns 0 when no conversation is cached for that id, or when it is not a group chat.
        Conversation conversation = getConversation();
        if (conversation != null && Contact.isGroupChat(conversation.getMsisdn())) {
            return Contact.getGroupId(conversation.getMsisdn());
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(addAttachment)) {
            openAttachmentPopup(v);
        }
        super.onClick(v);
    }

    @Override
    protected void onNewMessage() {
        super.onNewMessage();
        if (paused) {
            hasNewMessage = true;
        } else if (conversation == null) {
            ConversationsCache.getInstance().setConversationRead(getCorrectConversationId());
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
        // If conversation is non-null, hasNewMessage stays true here and is cleared only by the
        // two content setters.
        if (hasNewMessage && conversation == null) {
            hasNewMessage = false;
            ConversationsCache.getInstance().setConversationRead(getCorrectConversationId());
        }
        paused = false;
    }

    @Override
    public void setConversationId(int conversationId, boolean async) {
        // Both ways of loading content drop any mark-read deferred for the previous content.
        hasNewMessage = false;
        super.setConversationId(conversationId, async);
    }

    @Override
    public void setPartialConversation(SearchCache.PartialConversation partialConversation, List<Pattern> searchPatterns) {
        hasNewMessage = false;
        super.setPartialConversation(partialConversation, searchPatterns);
    }

    @Override
    protected void updateAttachmentsView() {
        // Same limit as the plain list: the add button is hidden once there are four attachments.
        addAttachment.setVisibility(attachments.size() < 4 ? View.VISIBLE : View.GONE);
        super.updateAttachmentsView();
    }

    @Override
    protected int getMessageDetailHorizontalOffset(View anchor) {
        return 0;
    }
}
