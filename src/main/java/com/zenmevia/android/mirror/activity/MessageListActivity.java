package com.zenmevia.android.mirror.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.fragment.MessageListFragment;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.fragment.BaseMessageListFragment;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.tablet.util.AttachmentUtil;
import com.zenmevia.android.tablet.util.ContactDisplayUtil;
import com.zenmevia.android.tablet.view.EmojiContainerLayout;

/**
 * The conversation with the number of the "msisdn" extra; without one it shows nothing. With
 * "finish_task_on_close" closing it ends the task instead of going back to the conversation list.
 */
public class MessageListActivity extends ThemedTabletActivity implements BaseMessageListFragment.Callbacks {

    private MessageListFragment fragment;
    private EmojiContainerLayout emojiContainer;
    private boolean attachmentsAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_activity);
        initToolbar();
        setTitle("");
        emojiContainer = findViewById(R.id.emojiContainer);

        final String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn == null) {
            return;
        }
        fragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.message_list);
        if (fragment == null) {
            fragment = new MessageListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.message_list, fragment).commit();
        }
        fragment.setEmojiContainer(emojiContainer);

        Conversation conversation = ConversationsCache.getInstance().getConversation(msisdn);
        if (conversation != null) {
            showConversation(conversation);
            return;
        }
        new Thread(() -> {
            ConversationsCache.getInstance().updateConversations();
            runOnUiThread(() -> {
                Conversation loaded = ConversationsCache.getInstance().getConversation(msisdn);
                if (isFinishing()) {
                    return;
                }
                if (loaded != null) {
                    showConversation(loaded);
                } else {
                    // The phone has no conversation with that number: a new one starts with composing.
                    startActivity(App.getIntentComposeMessage(this, msisdn));
                    finish();
                }
            });
        }).start();
    }

    private void showConversation(Conversation conversation) {
        setTitle(ContactDisplayUtil.getDisplayDetails(conversation).getDisplayName());
        fragment.setConversationId(conversation.getId(), true);
    }

    @Override
    public void onAttachmentStateChanged(boolean allowed) {
        attachmentsAllowed = allowed;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fragment != null) {
            getMenuInflater().inflate(R.menu.message_list_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(0, attachmentsAllowed);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AttachmentType type = id == R.id.menu_attach_image ? AttachmentType.IMAGE
                : id == R.id.menu_take_photo ? AttachmentType.TAKE_PHOTO
                : id == R.id.menu_attach_file ? AttachmentType.MISC_FILE : null;
        if (type != null) {
            fragment.addNewAttachment(type);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && fragment != null && (requestCode == AttachmentType.IMAGE.id
                || requestCode == AttachmentType.TAKE_PHOTO.id || requestCode == AttachmentType.MISC_FILE.id)) {
            AttachmentType type = AttachmentType.from(requestCode);
            fragment.handleAttachmentResult(type, AttachmentUtil.getAttachmentUriFromIntent(type, intent));
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!getIntent().getBooleanExtra("finish_task_on_close", false)) {
            startActivity(App.getIntentConversationList(this, null));
        }
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        emojiContainer.hideEmojiPopup();
    }
}
