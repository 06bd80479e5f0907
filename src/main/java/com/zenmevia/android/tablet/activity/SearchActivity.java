/*
 * Search screen with two panes: the base class's list fragment holds the results, and a
 * MessageSearchListFragment shows the messages of the selected result. When nothing is selected, a
 * hint view replaces the message pane. Selection callbacks add or remove the message fragment,
 * swap the visibility of the pane and the hint, and invalidate the options menu so MenuHelper can
 * re-prepare it. The activity also forwards attachment picker results to the message fragment and
 * moves between threads with the volume keys or Ctrl plus D-pad. On resume it reloads the selected
 * conversation if the bubble theme settings changed.
 */
package com.zenmevia.android.tablet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.cache.GroupsCache;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.dialog.ContactDetailSheet;
import com.zenmevia.android.tablet.fragment.BaseMessageListFragment;
import com.zenmevia.android.tablet.fragment.ConversationListFragment;
import com.zenmevia.android.mirror.fragment.MessageSearchListFragment;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.tablet.util.AttachmentUtil;
import com.zenmevia.android.tablet.util.MenuHelper;
import com.zenmevia.android.tablet.view.EmojiContainerLayout;
import com.zenmevia.android.theme.ThemePreferences;

public class SearchActivity extends BaseSearchActivity implements ConversationListFragment.Callbacks,
        EmojiContainerLayout.OnImeShownListener, GroupsCache.GroupCallback, BaseMessageListFragment.Callbacks {

    private MessageSearchListFragment messagesFragment;

    private EmojiContainerLayout emojiContainer = null;

    /**
     * -1 means no selection is pending; onResume selects any other value once and resets it.
     */
    private int pendingSelection = -1;

    private View helperText;

    private boolean navVolumeKeys = false;

    /**
     * Makes checkItemPosition run once per keyboard appearance; onImeHidden clears it for the next
     * one.
     */
    private boolean positionFixed = false;

    /**
     * Reported by the message fragment through onAttachmentStateChanged and passed on when the
     * menu is prepared.
     */
    private boolean addAttachmentsAllowed = true;

    /* additional attributes get checked for changes onResume() */
    private boolean useBubble = false;
    private boolean useBubbleOutlines = false;

    /**
     * True if either theme flag differs from the value captured by the last updateBubbleValues
     * call.
     */
    private boolean bubblesChanged() {
        return ThemePreferences.getBoolean(this, "message_list_bubble", false) != useBubble
                || ThemePreferences.getBoolean(this, "message_list_bubble_outline", false) != useBubbleOutlines;
    }

    private void updateBubbleValues() {
        useBubble = ThemePreferences.getBoolean(SearchActivity.this, "message_list_bubble", false);
        useBubbleOutlines = ThemePreferences.getBoolean(SearchActivity.this, "message_list_bubble_outline", false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the setting on, both volume keys are consumed for every action, so the volume never
        // changes. Navigation fires only on release, passing true for volume up and false for
        // volume down.
        if (listFragment != null && navVolumeKeys) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    listFragment.navigateThread(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results for the three attachment request codes reach the message
        // fragment, and only if one exists. Every result is still passed to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == AttachmentType.IMAGE.id ||
                    requestCode == AttachmentType.TAKE_PHOTO.id ||
                    requestCode == AttachmentType.MISC_FILE.id) {
                if (messagesFragment != null) {
                    final AttachmentType type = AttachmentType.from(requestCode);
                    final Uri uri = AttachmentUtil.getAttachmentUriFromIntent(type, intent);
                    messagesFragment.handleAttachmentResult(type, uri);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttachmentStateChanged(boolean allowed) {
        addAttachmentsAllowed = allowed;
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new permission.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain emojiContainer, since it is used without a null check;
        // registering here delivers keyboard show and hide events.
        emojiContainer = (EmojiContainerLayout) findViewById(R.id.emojiContainer);
        emojiContainer.setOnImeShownListener(this);

        // A message fragment exists from the start, until onNothingSelected removes it.
        messagesFragment = new MessageSearchListFragment();
        messagesFragment.setEmojiContainer(emojiContainer);
        getSupportFragmentManager().beginTransaction().add(R.id.message_list, messagesFragment).commit();

        helperText = findViewById(R.id.select_result_hint);

        updateBubbleValues();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list_activity, menu);
        super.onCreateOptionsMenu(menu);
        MenuHelper.initConversationListMenuTablet(this, menu, listFragment);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (emojiContainer != null) {
            // Closes the emoji popup so it is not left attached after the activity is gone.
            emojiContainer.hideEmojiPopup();
        }
    }

    @Override
    public void onError(int error) {
        AlertUtil.showDialog(SearchActivity.this, error, R.string.alert_general_title);
    }

    @Override
    public void onGroupRenamed(int groupId) {
        Toast.makeText(SearchActivity.this, R.string.info_group_renamed_text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGroupsLeft(int[] groupIds, boolean left) {
        Toast.makeText(SearchActivity.this, R.string.info_group_left_text, Toast.LENGTH_SHORT).show();
        // The allowed-state check is posted to the UI thread and reads messagesFragment there, so
        // a fragment removed in the meantime is skipped.
        runOnUiThread(new Runnable() {

            public void run() {
                if (messagesFragment != null) {
                    messagesFragment.checkAllowedState();
                }
            }
        });
    }

    @Override
    public void onImeHidden() {
        positionFixed = false;
    }

    @Override
    public void onImeShown() {
        if (listFragment != null && !positionFixed) {
            listFragment.checkItemPosition();
            positionFixed = true;
        }
    }

    @Override
    public void onItemSelected(int conversationId) {
        // Recreates the fragment after onNothingSelected removed it, but never for id 0. In that
        // case the pane is still shown and the hint hidden, yet nothing is loaded.
        if (messagesFragment == null && conversationId != 0) {
            messagesFragment = new MessageSearchListFragment();
            messagesFragment.setEmojiContainer(emojiContainer);
            getSupportFragmentManager().beginTransaction().add(R.id.message_list, messagesFragment).commit();
        }
        findViewById(R.id.message_list).setVisibility(View.VISIBLE);
        helperText.setVisibility(View.GONE);

        if (messagesFragment != null) {
            // Positive ids are loaded as whole conversations. Zero or negative ids are resolved
            // through getPartialConversation and shown with the search highlight patterns.
            if (conversationId > 0) {
                messagesFragment.setConversationId(conversationId, false);
            } else {
                messagesFragment.setPartialConversation(getPartialConversation(conversationId), highlightPatterns);
            }
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Ctrl with D-pad up or down moves between threads on release; without Ctrl the keys keep
        // their default handling.
        if (listFragment != null && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            if (event.isCtrlPressed()) {
                listFragment.navigateThread(keyCode == KeyEvent.KEYCODE_DPAD_UP);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNothingSelected() {
        if (messagesFragment != null) {
            // If the commit throws, the field keeps its fragment and the menu is not refreshed,
            // but the pane below is still swapped for the hint.
            try {
                getSupportFragmentManager().beginTransaction().remove(messagesFragment).commit();
                messagesFragment = null;
                supportInvalidateOptionsMenu();
            } catch (Exception e) {
                // ignored
            }
        }
        findViewById(R.id.message_list).setVisibility(View.GONE);
        helperText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Attachment and contact items act only while a conversation is selected, and super is
        // called for every item.
        Conversation selectedConversation = listFragment.getSelectedConversation();
        if (selectedConversation != null) {
            if (item.getItemId() == R.id.menu_attach_image) {
                AttachmentUtil.addNewAttachment(this, AttachmentType.IMAGE);
            } else if (item.getItemId() == R.id.menu_take_photo) {
                AttachmentUtil.addNewAttachment(this, AttachmentType.TAKE_PHOTO);
            } else if (item.getItemId() == R.id.menu_attach_file) {
                AttachmentUtil.addNewAttachment(this, AttachmentType.MISC_FILE);
            } else if (item.getItemId() == R.id.showContactDetails) {
                ContactDetailSheet.showContactSheet(this, selectedConversation);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Whether a message pane exists and whether attachments are allowed both decide which
        // items the helper enables.
        MenuHelper.prepareConversationListMenuTablet(menu, listFragment, messagesFragment != null, addAttachmentsAllowed);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        navVolumeKeys = App.getPreferences().navigateThreadsViaVolumeKeys();
        // The id is cleared before use, so the pending selection is applied only once.
        if (pendingSelection != -1) {
            int selection = pendingSelection;
            pendingSelection = -1;
            onItemSelected(selection);
        }

        if (bubblesChanged()) {
            updateBubbleValues();
            // Reloading by id redraws the messages with the new bubble style, but only when both
            // fragments exist and a conversation is selected.
            if (messagesFragment != null && listFragment != null && listFragment.getSelectedConversation() != null) {
                messagesFragment.setConversationId(listFragment.getSelectedConversation().getId(), false);
            }
        }
        if (emojiContainer != null) {
            emojiContainer.requestFocus();
        }
    }

    @Override
    public void onSelectionUpdated() {
        if (messagesFragment != null) {
            messagesFragment.updateMessages();
        }
        helperText.setVisibility(View.GONE);
    }
}
