package com.zenmevia.android.tablet.fragment;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.view.EmojiContainerLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BaseMessageListFragment extends Fragment implements View.OnClickListener {

    public interface Callbacks {
        void onAttachmentStateChanged(boolean allowed);
    }

    protected int conversationId;
    protected View addAttachment;
    protected final List<Object> attachments = new ArrayList<Object>();

    @Override
    public void onClick(View v) {
        throw new UnsupportedOperationException("not yet");
    }

    protected void openAttachmentPopup(View anchor) {
        throw new UnsupportedOperationException("not yet");
    }

    protected void onNewMessage() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setConversationId(int conversationId, boolean async) {
        throw new UnsupportedOperationException("not yet");
    }

    protected void updateAttachmentsView() {
        throw new UnsupportedOperationException("not yet");
    }

    protected int getMessageDetailHorizontalOffset(View anchor) {
        throw new UnsupportedOperationException("not yet");
    }

    public Calendar getDraftScheduledDate() {
        throw new UnsupportedOperationException("not yet");
    }

    public void handleAttachmentResult(AttachmentType attachmentType, Uri uri) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setDraftScheduledDate(long draftScheduledDate) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setEmojiContainer(EmojiContainerLayout emojiContainer) {
        throw new UnsupportedOperationException("not yet");
    }
}
