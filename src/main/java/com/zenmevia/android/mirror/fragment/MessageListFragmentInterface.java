/*
 * Operations a hosting screen calls on either message list fragment: reading the conversation and
 * group id, switching conversation, handling an attachment result, reading and setting a draft's
 * scheduled date, and supplying an emoji container.
 */
package com.zenmevia.android.mirror.fragment;

import android.net.Uri;

import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.view.EmojiContainerLayout;

import java.util.Calendar;

public interface MessageListFragmentInterface {

    public Conversation getConversation();

    public int getGroupId();

    public Calendar getDraftScheduledDate();

    public void handleAttachmentResult(AttachmentType attachmentType, Uri uri);

    public void setConversationId(int id, boolean async);

    public void setDraftScheduledDate(long draftScheduledDate);

    public void setEmojiContainer(EmojiContainerLayout emojiContainer);
}
