package com.zenmevia.android.tablet.fragment;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.cache.SearchCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Message;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The message pane of the search screen: a stored conversation, or a hit of the server's search
 * (a partial conversation, with a negative id) with the searched words marked.
 */
public class BaseMessageSearchListFragment extends BaseMessageListFragment {

    /**
     * The hit shown, or null while a stored conversation is shown.
     */
    protected SearchCache.PartialConversation conversation;

    private List<Pattern> searchPatterns = Collections.emptyList();

    /**
     * The stored conversation of what is shown: for a hit, the phone's conversation with its
     * address, 0 when there is none.
     */
    public int getCorrectConversationId() {
        if (conversation == null) {
            return conversationId;
        }
        Conversation stored = ConversationsCache.getInstance().getConversation(conversation.getMsisdn());
        return stored == null ? 0 : stored.getId();
    }

    @Override
    public void setConversationId(int conversationId, boolean async) {
        conversation = null;
        searchPatterns = Collections.emptyList();
        super.setConversationId(conversationId, async);
    }

    public void setPartialConversation(SearchCache.PartialConversation partialConversation, List<Pattern> searchPatterns) {
        this.conversation = partialConversation;
        this.searchPatterns = searchPatterns == null ? Collections.<Pattern>emptyList() : searchPatterns;
        conversationId = partialConversation.getId();
        address = partialConversation.getMsisdn();
        if (getView() != null) {
            updateMessages();
            checkAllowedState();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (conversation != null) {
            address = conversation.getMsisdn();
            updateMessages();
            checkAllowedState();
        }
    }

    /**
     * Tells the host again whether attachments may be added, e.g. after a group was left.
     */
    public void checkAllowedState() {
        if (callbacks != null) {
            callbacks.onAttachmentStateChanged(isAttachmentAllowed());
        }
    }

    public void updateMessages() {
        if (conversation != null) {
            showMessages(conversation.getMessages());
        } else if (conversationId != 0) {
            loadMessages();
        }
    }

    @Override
    protected CharSequence getMessageText(Message message) {
        CharSequence text = super.getMessageText(message);
        if (searchPatterns.isEmpty()) {
            return text;
        }
        SpannableStringBuilder marked = new SpannableStringBuilder(text);
        for (Pattern pattern : searchPatterns) {
            Matcher matcher = pattern.matcher(marked);
            while (matcher.find()) {
                marked.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.search_highlight_color)),
                        matcher.start(), matcher.end(), 0);
            }
        }
        return marked;
    }
}
