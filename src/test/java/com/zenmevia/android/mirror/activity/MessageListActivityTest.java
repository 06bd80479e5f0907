/*
 * Drives MessageListActivity against the test server of ServerTestCase. Each test signs in with
 * storage granted, opens one conversation with open, acts on views, and uses await until the list,
 * the caches or the server's copy of the phone's messages agree. shows reads the on-screen
 * adapter, unread reads ConversationsCache, and unreadOnPhone and lastOnPhone read the server
 * account's conversation. Attachments arrive as content or file URIs. picture counts the streams
 * it hands out so a test can check that sending closed each of them.
 */
package com.zenmevia.android.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.fragment.MessageListFragment;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Message;
import com.zenmevia.android.tablet.db.AttachmentsDb;
import com.zenmevia.android.tablet.util.EmojiSpan;
import com.zenmevia.android.tablet.util.MessageNumberParser;
import com.zenmevia.android.tablet.view.EmojiKeyboardView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Account;

public class MessageListActivityTest extends ServerTestCase {

    /**
     * The msisdn opened by most tests; the helpers pair it with conversation 1 of the signed-in
     * account on the server.
     */
    private static final String ANNA = "+4366011111111";

    /**
     * Kept so a test can pause and resume the same activity; each call to open replaces both
     * fields.
     */
    private ActivityController<MessageListActivity> controller;
    private MessageListActivity activity;
    /**
     * Raised for each stream picture() hands out and lowered when that stream is closed, so 0
     * after sending means every opened stream was closed.
     */
    private final AtomicInteger openStreams = new AtomicInteger();

    @Before
    public void signInAndGrantStorage() {
        signIn();
        // Both storage permissions are granted up front, before any test reaches the attachment
        // paths.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void showsConversationAndSendsTextWithScheduledDate() {
        // Only the contacts cache is filled here, while the other tests fill ConversationsCache
        // before opening.
        ContactsCache.getInstance().updateContacts();
        // the conversations are not loaded yet: the screen loads them first
        open(ANNA);
        await("messages", () -> shows("Great, I'll bring the rope."));
        assertEquals("Anna Berger", activity.getTitle().toString());
        // Opening the conversation also marks its unread message read in the server account; that
        // happens off the main thread, so it is awaited rather than asserted.
        await("read on the phone", () -> unreadOnPhone(1) == 0);

        // The draft's scheduled date must travel with the message as scheduledDate, and both the
        // text and the date must be cleared afterwards, as the last asserts check.
        fragment().setDraftScheduledDate(1900000000000L);
        text().setText("See you there");
        activity.findViewById(R.id.send).performClick();
        await("sent message shown", () -> shows("See you there"));

        Map<String, Object> sent = lastOnPhone(1);
        assertEquals("See you there", sent.get("body"));
        assertEquals(1900000000000L, ((Number) sent.get("scheduledDate")).longValue());
        assertEquals("", text().getText().toString());
        assertNull(fragment().getDraftScheduledDate());
    }

    @Test
    public void messageWhilePausedIsMarkedReadOnResumeAndWhileVisibleAtOnce() {
        ConversationsCache.getInstance().updateConversations();
        open(ANNA);
        await("opened conversation read", () -> shows("Yes, see you at ten.") && unread() == 0);

        // While paused, an incoming message is listed but stays unread (count 1). On resume it is
        // marked read locally at once, with no await, and on the server later.
        controller.pause();
        receive("Are you there?");
        await("message shown", () -> shows("Are you there?"));
        assertEquals(1, unread());

        controller.resume();
        assertEquals(0, unread());
        await("read on the phone", () -> unreadOnPhone(1) == 0);

        // While resumed, a new message first counts 1 right after receive, and it drops to 0 only
        // once the main looper has run.
        receive("Hello?");
        assertEquals(1, unread());
        await("read at once", () -> shows("Hello?") && unread() == 0);
    }

    @Test
    public void pickedPictureIsPreviewedAndSent() throws IOException {
        ConversationsCache.getInstance().updateConversations();
        open(ANNA);
        activity.findViewById(R.id.addAttachment).performClick();
        // The popup's listener is called directly with the IMAGE item, which must start a picker
        // for result with AttachmentType.IMAGE.id as request code.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(AttachmentType.IMAGE.id));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AttachmentType.IMAGE.id, picker.requestCode);

        // Answers the picker with the picture URI, which the activity must turn into one ImageView
        // preview.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        ViewGroup previews = activity.findViewById(R.id.attachments);
        await("preview", () -> previews.getChildCount() == 1);
        assertTrue(previews.getChildAt(0) instanceof ImageView);

        // a message of only an attachment is sent
        activity.findViewById(R.id.send).performClick();
        // Waits for both the server's last message holding one attachment and the preview row
        // being emptied.
        await("sent", () -> attachments(lastOnPhone(1)).size() == 1 && previews.getChildCount() == 0);
        assertEquals("image/jpeg", attachments(lastOnPhone(1)).get(0).get("mimeType"));
        assertEquals("every stream of the picture is closed", 0, openStreams.get());
    }

    @Test
    public void hiddenSenderKeepsTheNumberThatFollowsIt() {
        // With these three flags, the leading sender number and its colon are dropped while the
        // number inside the message body stays unchanged.
        assertEquals("0664 1234567 is my new number", MessageNumberParser.replaceNumbers(
                "+4366011111111: 0664 1234567 is my new number", false, true, false).toString());
    }

    @Test
    public void emptyMessageCancelledPickerAndFifthAttachmentAreIgnored() throws IOException {
        ConversationsCache.getInstance().updateConversations();
        open(ANNA);
        await("messages", () -> shows("Yes, see you at ten."));
        // Baseline count of the server's messages in conversation 1 before anything is sent.
        int onPhone = Account.messages(server.account(MSISDN).conversation(1)).size();

        // Text of only spaces counts as empty, so this click must send nothing and the count rises
        // by exactly one for "x".
        text().setText("  ");
        activity.findViewById(R.id.send).performClick();
        // had the blank one gone out, this one would wait for it and be dropped
        text().setText("x");
        activity.findViewById(R.id.send).performClick();
        await("sent", () -> shows("x"));
        assertEquals(onPhone + 1, Account.messages(server.account(MSISDN).conversation(1)).size());

        // The options menu item must start a picker with the MISC_FILE id; a cancelled result with
        // null data must add no preview.
        shadowOf(activity).clickMenuItem(R.id.menu_attach_file);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AttachmentType.MISC_FILE.id, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        ViewGroup previews = activity.findViewById(R.id.attachments);
        View add = activity.findViewById(R.id.addAttachment);
        // Five file results are fed straight into onActivityResult. Traced: i=1..3 give 1..3
        // previews with the add button VISIBLE; i=4 gives min(4,4)=4 and GONE; i=5 still gives 4
        // previews and GONE.
        for (int i = 1; i <= 5; i++) {
            activity.onActivityResult(AttachmentType.MISC_FILE.id, Activity.RESULT_OK,
                    new Intent().setData(file("note" + i + ".txt")));
            int expected = Math.min(i, 4);
            await("attachment " + i, () -> previews.getChildCount() == expected);
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, add.getVisibility());
        }
        // AttachmentsDb.get(1) holds the pending attachments of conversation 1; the .txt file was
        // stored as text/plain.
        assertEquals("text/plain", AttachmentsDb.get(1).get(0).mimeType);

        // a fifth one taken in would still be pending after the four are sent
        text().setText("four files");
        activity.findViewById(R.id.send).performClick();
        // Exactly four attachments reach the server, the previews clear, and nothing stays pending
        // for conversation 1.
        await("sent", () -> attachments(lastOnPhone(1)).size() == 4 && previews.getChildCount() == 0);
        assertTrue(AttachmentsDb.get(1).isEmpty());
    }

    @Test
    public void friendsGroupTakesNoAttachments() {
        ConversationsCache.getInstance().updateConversations();
        // A group conversation hides attachments both from the add button and from the options
        // menu.
        open("group:7");
        await("messages", () -> shows("New route at the gym!"));
        assertEquals(View.GONE, activity.findViewById(R.id.addAttachment).getVisibility());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_attach_image).isVisible());
    }

    @Test
    public void withoutConversationNothingOrComposeOpens() {
        // Without an msisdn extra, no message list fragment is added and no other screen is
        // started.
        open(null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.message_list));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clara has no conversation yet
        open("+4366033333333");
        await("compose", activity::isFinishing);
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("+4366033333333", compose.getStringExtra("msisdn"));
    }

    @Test
    public void emojiKeyboardWritesAndDeletesEmoji() {
        ConversationsCache.getInstance().updateConversations();
        open(ANNA);
        EditText text = text();
        text.setText("Hi");
        text.setSelection(2);
        // The emoji button opens a PopupWindow whose content view is the EmojiKeyboardView.
        activity.findViewById(R.id.emoji).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        EmojiKeyboardView keyboard = (EmojiKeyboardView) popup.getContentView();
        GridView grid = keyboard.findViewById(R.id.emoji_grid);

        // Item 0 is inserted at the cursor after "Hi" inside one EmojiSpan. The first backspace
        // removes the whole emoji and the second removes one plain character, leaving "H".
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi" + EmojiKeyboardView.getEmoji(0), text.getText().toString());
        assertEquals(1, text.getText().getSpans(0, text.length(), EmojiSpan.class).length);
        keyboard.findViewById(R.id.emoji_backspace).performClick();
        assertEquals("Hi", text.getText().toString());
        keyboard.findViewById(R.id.emoji_backspace).performClick();
        assertEquals("H", text.getText().toString());

        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.emoji_keyboard).getVisibility());
        // Clicking the keyboard toggle view while the popup shows dismisses the popup.
        keyboard.findViewById(R.id.emoji_keyboard).performClick();
        assertFalse(popup.isShowing());
    }

    /**
     * setup() takes the activity through create, start and resume. A null msisdn leaves the extra
     * out entirely.
     */
    private void open(String msisdn) {
        Intent intent = new Intent(app, MessageListActivity.class);
        if (msisdn != null) {
            intent.putExtra("msisdn", msisdn);
        }
        controller = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
        activity = controller.get();
    }

    private MessageListFragment fragment() {
        return (MessageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.message_list);
    }

    private EditText text() {
        return activity.findViewById(R.id.text);
    }

    /**
     * Only Message items in the adapter are compared, by exact body; other rows are ignored.
     */
    private boolean shows(String body) {
        ListView list = activity.findViewById(R.id.messages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message && body.equals(((Message) item).getBody())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the ANNA conversation to be in the cache, since getConversation's result is used
     * directly.
     */
    private int unread() {
        return ConversationsCache.getInstance().getConversation(ANNA).getUnreadCount();
    }

    /**
     * What the socket connection does with a message arriving on the phone.
     */
    private void receive(String body) {
        ConversationsCache.getInstance().onMessage(new JSONObject(server.phoneReceive(MSISDN, ANNA, body)), true);
    }

    /**
     * A message whose "read" value is missing or anything but Boolean.TRUE counts as unread.
     */
    private long unreadOnPhone(int conversationId) {
        return Account.messages(server.account(MSISDN).conversation(conversationId)).stream()
                .filter(m -> !Boolean.TRUE.equals(m.get("read"))).count();
    }

    /**
     * Returns the newest message; needs the conversation to hold at least one.
     */
    private Map<String, Object> lastOnPhone(int conversationId) {
        List<Map<String, Object>> messages = Account.messages(server.account(MSISDN).conversation(conversationId));
        return messages.get(messages.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> attachments(Map<String, Object> message) {
        return (List<Map<String, Object>>) message.get("attachments");
    }

    /**
     * A picked picture as a gallery hands it over, counting the streams that are open on it.
     */
    private Uri picture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 bitmap is encoded once, and each open gets a fresh stream over the same bytes,
        // so several reads see identical data.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked.png");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            openStreams.incrementAndGet();
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    // close only lowers the counter; the byte array needs no release.
                    openStreams.decrementAndGet();
                }
            };
        });
        return uri;
    }

    /**
     * Each file holds its own name as content and is handed over as a file URI from the app's
     * cache directory.
     */
    private Uri file(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return Uri.fromFile(file);
    }
}
