/*
 * Shows one conversation's messages and the composer beneath them. Setting a conversation id leads
 * to load, which resets the theme settings and the draft date, then loads messages and pending
 * attachments on worker threads. Each result is posted back to the main thread and dropped if the
 * conversation changed meanwhile or the view is gone. A broadcast from the conversations cache for
 * the shown conversation reloads the list. Sending reads the pending files into base64 JSON and
 * posts it through the cache; it removes the attachments on success and then clears the composer.
 */
package com.zenmevia.android.tablet.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.attachments.AttachmentType;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.data.Conversation;
import com.zenmevia.android.tablet.data.Message;
import com.zenmevia.android.tablet.data.SmsConnector;
import com.zenmevia.android.tablet.db.AttachmentsDb;
import com.zenmevia.android.tablet.db.AttachmentsDb.PendingAttachment;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.util.AlertUtil;
import com.zenmevia.android.tablet.util.AttachmentUtil;
import com.zenmevia.android.tablet.util.EmojiSpan;
import com.zenmevia.android.tablet.util.ImageUtil;
import com.zenmevia.android.tablet.util.MessageNumberParser;
import com.zenmevia.android.tablet.util.PermissionUtil;
import com.zenmevia.android.tablet.view.EmojiContainerLayout;
import com.zenmevia.android.tablet.view.EmojiKeyboardView;
import com.zenmevia.android.tablet.view.MessageListView;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.view.PinnedSectionListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A conversation's messages under date headers, and the field to answer with: text, emoji,
 * attachments and a scheduled date. The host activity implements Callbacks.
 */
public class BaseMessageListFragment extends Fragment implements View.OnClickListener, EmojiKeyboardView.Callbacks {

    /**
     * Lets the host enable or disable its attachment controls. load calls it with
     * isAttachmentAllowed on every conversation switch.
     */
    public interface Callbacks {
        void onAttachmentStateChanged(boolean allowed);
    }

    /**
     * Pixels of the long side a picture is sent with.
     */
    private static final int MAX_IMAGE_SIZE = 1024;
    /**
     * Indexed by AttachmentType.ordinal, so it needs one title per enum constant in declaration
     * order. A constant added there without a title here would index past the end.
     */
    private static final int[] ATTACHMENT_TITLES = { R.string.menu_attach_image_title,
            R.string.menu_take_photo_title, R.string.menu_attach_file_title };

    /**
     * 0 means no conversation: the receiver ignores broadcasts and onCreateView skips loading.
     */
    protected int conversationId;
    /**
     * Address of the shown conversation, or null when load does not find it in the cache. Sending
     * and attachments are refused while it is null.
     */
    protected String address;
    protected View addAttachment;
    /**
     * Pending attachments shown in the composer. They are replaced wholesale from AttachmentsDb on
     * the main thread after each load, and the send thread reads them only through a copy.
     */
    protected final List<PendingAttachment> attachments = new ArrayList<PendingAttachment>();
    /**
     * Main-thread handler through which worker threads post their results, since views may only be
     * touched there.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private MessageListView listView;
    private final MessageAdapter adapter = new MessageAdapter();
    private EditText text;
    private ImageView send;
    private ViewGroup attachmentsView;
    private EmojiContainerLayout emojiContainer;
    protected Callbacks callbacks;
    private Calendar draftScheduledDate;
    private boolean useBubble;
    private boolean useBubbleOutline;
    private boolean emojiShown;
    /**
     * True from the start of a send until its result is posted back, so a second tap on send
     * cannot send the same text twice.
     */
    private boolean sending;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to broadcasts for the shown conversation. A "new_message" extra goes
            // through onNewMessage so subclasses can add to it; anything else just reloads.
            if (conversationId != 0 && intent.getIntExtra("conversation_id", 0) == conversationId) {
                if (intent.getBooleanExtra("new_message", false)) {
                    onNewMessage();
                } else {
                    loadMessages();
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
        // Registered on the application context from attach to detach, so it hears updates even
        // while no view exists. The handler checks conversationId, and loadMessages checks
        // getView.
        App.getContext().registerReceiver(receiver, new IntentFilter(ConversationsCache.MESSAGES_UPDATED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        App.getContext().unregisterReceiver(receiver);
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list_fragment, container, false);
        listView = view.findViewById(R.id.messages);
        listView.setAdapter(adapter);
        // Only message rows open the details popup. Returning false for a date header leaves the
        // long click unconsumed.
        listView.setOnItemLongClickListener((parent, row, position, id) -> {
            Object item = adapter.getItem(position);
            if (item instanceof Message) {
                showMessageDetails(row, (Message) item);
            }
            return item instanceof Message;
        });
        text = view.findViewById(R.id.text);
        send = view.findViewById(R.id.send);
        addAttachment = view.findViewById(R.id.addAttachment);
        attachmentsView = view.findViewById(R.id.attachments);
        send.setOnClickListener(this);
        addAttachment.setOnClickListener(this);
        view.findViewById(R.id.emoji).setOnClickListener(this);
        // A conversation set before the view existed is loaded now, since setConversationId only
        // loads when a view is there. Without one, the attachment area is laid out empty.
        if (conversationId != 0) {
            load();
        } else {
            updateAttachmentsView();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {
            sendMessage();
        } else if (v.getId() == R.id.emoji && emojiContainer != null) {
            if (emojiShown) {
                emojiContainer.hideEmojiPopup();
            } else {
                text.requestFocus();
                emojiContainer.showEmojiPopup();
            }
        }
    }

    protected void openAttachmentPopup(View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        for (AttachmentType type : AttachmentType.values()) {
            // Each item's id is the type's id, which AttachmentType.from maps back when the item
            // is picked.
            popup.getMenu().add(0, type.id, 0, ATTACHMENT_TITLES[type.ordinal()]);
        }
        popup.setOnMenuItemClickListener(item -> {
            addNewAttachment(AttachmentType.from(item.getItemId()));
            return true;
        });
        popup.show();
    }

    /**
     * Starts the picker once the storage may be read; its result comes back through the activity.
     */
    public void addNewAttachment(final AttachmentType type) {
        final Activity activity = getActivity();
        PermissionUtil.checkStoragePermission(activity, permission -> {
            // The callback comes once for each storage permission.
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                AttachmentUtil.addNewAttachment(activity, type);
            }
        });
    }

    /**
     * The base reloads the list; subclasses add what a new message means to them.
     */
    protected void onNewMessage() {
        loadMessages();
    }

    /**
     * The messages may have to come from the server, so they load on a worker thread either way.
     */
    public void setConversationId(int conversationId, boolean async) {
        this.conversationId = conversationId;
        if (getView() != null) {
            load();
        }
    }

    private void load() {
        Conversation conversation = ConversationsCache.getInstance().getConversation(conversationId);
        // With no cached conversation, address is null, so attachments are disallowed and send
        // does nothing.
        address = conversation != null ? conversation.getMsisdn() : null;
        // A draft date belongs to the previous conversation, so it is cleared on every switch.
        draftScheduledDate = null;
        useBubble = ThemePreferences.getBoolean(getActivity(), ThemePreferences.KEY_MESSAGE_LIST_BUBBLE, false);
        useBubbleOutline = ThemePreferences.getBoolean(getActivity(),
                ThemePreferences.KEY_MESSAGE_LIST_BUBBLE_OUTLINE, false);
        listView.setUseBubble(useBubble);
        // Bubbles sit on their own list background; without them the list uses the window colour.
        listView.setBackgroundColor(color(useBubble ? R.color.message_list_background_color
                : R.color.window_background_color));
        if (callbacks != null) {
            callbacks.onAttachmentStateChanged(isAttachmentAllowed());
        }
        // The old conversation's messages are cleared at once, so they do not show under the new
        // one while the load runs.
        adapter.setMessages(new ArrayList<Message>());
        loadMessages();
        loadAttachments(null, null);
    }

    /**
     * Attachments go to numbers and MMS groups only, not to friends groups or the echo contact.
     */
    protected boolean isAttachmentAllowed() {
        // For example, "group:7" and "echo" give false, while a single number or an MMS address of
        // numbers joined with ';' gives true.
        return address != null && !Contact.isGroupChat(address) && !Contact.ECHO_CONTACT_ADDRESS.equals(address);
    }

    protected void loadMessages() {
        // The id is captured so that a result for a conversation the user has since left can be
        // recognized and dropped.
        final int id = conversationId;
        new Thread(() -> {
            final List<Message> messages = ConversationsCache.getInstance().getMessages(id);
            handler.post(() -> {
                // A null result from the cache leaves the current list in place.
                if (id == conversationId && messages != null && getView() != null) {
                    showMessages(messages);
                    // Shown to the user means read; while hidden, subclasses decide when.
                    if (isResumed()) {
                        ConversationsCache.getInstance().setConversationRead(id);
                    }
                }
            });
        }).start();
    }

    protected void showMessages(List<Message> messages) {
        adapter.setMessages(messages);
        // Selecting the last row scrolls to the newest message, which comes last because
        // setMessages keeps the given order.
        listView.setSelection(adapter.getCount() - 1);
    }

    /**
     * The body as shown: numbers become contact names that open their conversation; in a group the
     * sender's number in front is bold.
     */
    protected CharSequence getMessageText(Message message) {
        return MessageNumberParser.replaceNumbers(message.getBody(), true,
                Contact.isGroupChat(address) || Contact.isMmsGroupChat(address));
    }

    protected void updateAttachmentsView() {
        attachmentsView.removeAllViews();
        // 64 dp in pixels, for example 128 at a density of 2.0. It sizes both the thumbnail decode
        // and the preview view.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (final PendingAttachment attachment : attachments) {
            // Only image types get a thumbnail. When shrinking gives no bitmap, the name is shown
            // instead, as for other files.
            Bitmap bitmap = attachment.mimeType.startsWith("image/")
                    ? ImageUtil.shrinkImage(getActivity(), Uri.fromFile(attachment.file), size, false) : null;
            View preview;
            if (bitmap != null) {
                preview = new ImageView(getActivity());
                ((ImageView) preview).setImageBitmap(bitmap);
            } else {
                preview = new TextView(getActivity());
                ((TextView) preview).setText(attachment.name);
            }
            preview.setContentDescription(attachment.name);
            // A tap takes the attachment back out of the message.
            preview.setOnClickListener(v -> {
                AttachmentsDb.remove(attachment);
                attachments.remove(attachment);
                updateAttachmentsView();
            });
            attachmentsView.addView(preview, new ViewGroup.LayoutParams(size, size));
        }
        attachmentsView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
        // The button is only hidden here; this method does not show it again for a conversation
        // that allows attachments.
        if (!isAttachmentAllowed()) {
            addAttachment.setVisibility(View.GONE);
        }
        SmsConnector connector = new SmsConnector();
        // The send icon comes from an SmsConnector: id 3 when attachments are pending, 0
        // otherwise, tinted with the connector's default colour.
        connector.setId(attachments.isEmpty() ? 0 : 3);
        connector.setColor(color(connector.getIconDefaultColorId()));
        send.setImageBitmap(connector.getIcon());
    }

    /**
     * The x-offset of the popup with a message's details from the row it belongs to.
     */
    protected int getMessageDetailHorizontalOffset(View anchor) {
        // Subclasses override this to shift the popup; the base keeps it aligned with the row's
        // start edge.
        return 0;
    }

    private void showMessageDetails(View row, Message message) {
        TextView details = new TextView(getActivity());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        details.setPadding(padding, padding, padding, padding);
        details.setText(DateFormat.getDateTimeInstance().format(new Date(message.getDate()))
                + (message.isIncoming() ? "\n" + message.getAddress() : ""));
        PopupWindow popup = new PopupWindow(details, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(color(R.color.window_background_color)));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(row, getMessageDetailHorizontalOffset(row), 0);
    }

    public Calendar getDraftScheduledDate() {
        return draftScheduledDate;
    }

    /**
     * Adds a picked file to the pending attachments; pictures are sent shrunk and upright. There are
     * 4 at most: a fifth is ignored.
     */
    public void handleAttachmentResult(final AttachmentType attachmentType, final Uri uri) {
        // A null uri is ignored as well.
        if (uri == null || attachments.size() >= 4) {
            return;
        }
        loadAttachments(attachmentType, uri);
    }

    /**
     * With a uri, stores it as an attachment of the conversation first.
     */
    private void loadAttachments(final AttachmentType type, final Uri uri) {
        // The id is captured so the stored file belongs to the conversation shown when it was
        // picked. The application context is captured so the thread does not go through the
        // fragment.
        final int id = conversationId;
        final Context context = App.getContext();
        new Thread(() -> {
            if (uri != null) {
                try {
                    storeAttachment(context, id, type, uri);
                } catch (IOException e) {
                    App.error("failed to add attachment " + uri, e);
                }
            }
            // Reads back every row of the conversation even when storing failed, so the composer
            // shows what the database holds.
            final List<PendingAttachment> loaded = AttachmentsDb.get(id);
            handler.post(() -> {
                if (id == conversationId && getView() != null) {
                    attachments.clear();
                    attachments.addAll(loaded);
                    updateAttachmentsView();
                }
            });
        }).start();
    }

    private static void storeAttachment(Context context, int conversationId, AttachmentType type, Uri uri)
            throws IOException {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // not every provider knows the column; the uri's name does then
        }
        // The name is prefixed with the current time in milliseconds and '_', so two picks with
        // the same name get different files.
        File file = new File(AttachmentsDb.getFolder(), System.currentTimeMillis() + "_" + name);
        String mimeType;
        // Other files are copied byte for byte, with a type from the provider or else guessed from
        // the name. Pictures are shrunk with MAX_IMAGE_SIZE, turned by their stored orientation
        // and re-encoded as JPEG at quality 85, so their type is image/jpeg.
        if (type == AttachmentType.MISC_FILE) {
            mimeType = context.getContentResolver().getType(uri);
            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromName(name);
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } else {
            Bitmap bitmap = ImageUtil.shrinkImage(context, uri, MAX_IMAGE_SIZE, false);
            if (bitmap == null) {
                // Thrown so that loadAttachments logs it and no row is added.
                throw new IOException("no picture");
            }
            bitmap = ImageUtil.rotateImage(bitmap, ImageUtil.getImageOrientation(context, uri));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            mimeType = "image/jpeg";
        }
        // Falls back to application/octet-stream when neither the provider nor the name yields a
        // type.
        AttachmentsDb.add(conversationId, name, mimeType != null ? mimeType : "application/octet-stream", file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Writes each chunk read until the stream reports its end.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
    }

    public void setDraftScheduledDate(long draftScheduledDate) {
        // 0 means no scheduled date, the same value sendMessage sends when the draft date is null.
        if (draftScheduledDate == 0) {
            this.draftScheduledDate = null;
        } else {
            this.draftScheduledDate = Calendar.getInstance();
            this.draftScheduledDate.setTimeInMillis(draftScheduledDate);
        }
    }

    /**
     * Sends the text with the attachments and the draft date; a message with neither text nor an
     * attachment is not sent. The list shows it when the cache announces it.
     */
    private void sendMessage() {
        final String body = text.getText().toString();
        // For example, a body of two spaces with no attachments is not sent, while the same body
        // with one attachment is sent.
        if (sending || address == null || (body.trim().length() == 0 && attachments.isEmpty())) {
            return;
        }
        sending = true;
        // The address, date and attachment list are copied before the thread starts, so edits in
        // the composer during the send do not change what is sent.
        final String to = address;
        final long scheduledDate = draftScheduledDate != null ? draftScheduledDate.getTimeInMillis() : 0;
        final List<PendingAttachment> sent = new ArrayList<PendingAttachment>(attachments);
        new Thread(() -> {
            JSONArray json = new JSONArray();
            ApiResponse response = null;
            try {
                // Each file is read fully into memory and base64 encoded without line breaks. It
                // goes into the same name, mimeType and data shape that Message.fromJson reads for
                // attachments.
                for (PendingAttachment attachment : sent) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(attachment.file)) {
                        copy(in, data);
                    }
                    json.put(new JSONObject().put("name", attachment.name).put("mimeType", attachment.mimeType)
                            .put("data", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)));
                }
                response = ConversationsCache.getInstance().sendMessage(to, body, scheduledDate, json);
            } catch (Exception e) {
                App.error("failed to read attachments", e);
            }
            // Attachments are deleted only after a successful answer, so a failed send keeps them
            // for another try.
            if (response != null && response.isOk()) {
                for (PendingAttachment attachment : sent) {
                    AttachmentsDb.remove(attachment);
                }
            }
            final int errorCode = response == null ? -1 : response.getErrorCode();
            handler.post(() -> {
                // Reset before the isAdded check so that it cannot stay true.
                sending = false;
                if (!isAdded()) {
                    return;
                }
                // Any non-zero code, including -1 for no answer, shows an alert and keeps the
                // text, date and attachments.
                if (errorCode != 0) {
                    AlertUtil.showDialog(getActivity(), errorCode, R.string.alert_general_title);
                    return;
                }
                text.setText("");
                draftScheduledDate = null;
                // Reloading from the database empties the previews, since the rows of the sent
                // files are gone.
                loadAttachments(null, null);
            });
        }).start();
    }

    public void setEmojiContainer(EmojiContainerLayout emojiContainer) {
        this.emojiContainer = emojiContainer;
        // Registers this fragment for the keyboard's callbacks, which keep emojiShown in step and
        // insert or delete text.
        emojiContainer.setCallbacks(this);
    }

    @Override
    public void onBackspaceSelected() {
        Editable editable = text.getText();
        // With no selection, the cursor counts as being at the end of the text.
        int end = text.getSelectionEnd() < 0 ? editable.length() : text.getSelectionEnd();
        if (end > 0) {
            // Right after an emoji span, backspace removes the whole span from its start.
            // Otherwise it removes one code point, so a character outside the Basic Multilingual
            // Plane goes at once. For example, after "a" plus such a character, end 3 minus a
            // two-char code point deletes from 1 to 3.
            EmojiSpan[] spans = editable.getSpans(end - 1, end, EmojiSpan.class);
            editable.delete(spans.length > 0 ? editable.getSpanStart(spans[0])
                    : end - Character.charCount(Character.codePointBefore(editable, end)), end);
        }
    }

    @Override
    public void onEmojiHidden() {
        emojiShown = false;
    }

    @Override
    public void onEmojiSelected(String unicode, boolean addSpace) {
        SpannableStringBuilder emoji = new SpannableStringBuilder(unicode);
        int drawableId = EmojiKeyboardView.getDrawableId(unicode);
        // Emoji without a drawable are inserted as plain text.
        if (drawableId != 0) {
            emoji.setSpan(new EmojiSpan(getActivity(), drawableId), 0, unicode.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (addSpace) {
            emoji.append(' ');
        }
        // The selection start may lie after its end, or be -1. Clamping both to 0 and ordering
        // them gives replace a valid range, and any selected text is replaced by the emoji.
        int start = Math.max(0, text.getSelectionStart());
        int end = Math.max(0, text.getSelectionEnd());
        text.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    @Override
    public void onEmojiShown(boolean imeOpen) {
        emojiShown = true;
    }

    private int color(int colorId) {
        return ContextCompat.getColor(App.getContext(), colorId);
    }

    /**
     * Rows of the messages, each day under a header that stays pinned while its messages scroll.
     */
    private class MessageAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Date header strings and Message objects in display order. The class of each entry
         * decides its row's view type.
         */
        private final List<Object> items = new ArrayList<Object>();

        void setMessages(List<Message> messages) {
            items.clear();
            String day = null;
            for (Message message : messages) {
                // A header is added whenever a message's full-format local date differs from the
                // previous one's. Messages therefore need to arrive sorted by date, or a day would
                // get several headers.
                String messageDay = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(message.getDate()));
                if (!messageDay.equals(day)) {
                    items.add(messageDay);
                    day = messageDay;
                }
                items.add(message);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 0, the pinned type, and messages are type 1, so a recycled view
            // always matches the cast below.
            return items.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);
            if (item instanceof String) {
                TextView header = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                header.setGravity(Gravity.CENTER);
                header.setPadding(0, 8, 0, 8);
                header.setTextColor(color(R.color.tertiary_text_color));
                header.setText((String) item);
                return header;
            }
            Message message = (Message) item;
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
            View bubble = row.findViewById(R.id.bubble);
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = message.isIncoming() ? Gravity.START
                    : Gravity.END;
            GradientDrawable background = null;
            if (useBubble) {
                background = new GradientDrawable();
                background.setCornerRadius(12 * getResources().getDisplayMetrics().density);
                background.setColor(color(message.isIncoming() ? R.color.bubble_incoming_color
                        : R.color.bubble_outgoing_color));
                if (useBubbleOutline) {
                    background.setStroke(2, color(R.color.secondary_text_color));
                }
            }
            // Set to null when bubbles are off, which also clears a bubble left on a recycled row.
            bubble.setBackground(background);
            TextView body = row.findViewById(R.id.body);
            CharSequence bodyText = getMessageText(message);
            body.setText(bodyText);
            // Only bodies with numbers to tap take touches; the others leave the long click to the row.
            boolean clickable = bodyText instanceof Spanned
                    && ((Spanned) bodyText).getSpans(0, bodyText.length(), ClickableSpan.class).length > 0;
            body.setMovementMethod(clickable ? LinkMovementMethod.getInstance() : null);
            body.setClickable(clickable);
            body.setLongClickable(false);
            body.setFocusable(false);
            StringBuilder details = new StringBuilder(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.getDate())));
            // A scheduled message gets its delivery date after the time, and each attachment adds
            // its name, separated by " · ".
            if (message.getScheduledDate() > 0) {
                details.append(" · ").append(getString(R.string.message_scheduled, DateFormat
                        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.getScheduledDate()))));
            }
            for (Message.Attachment attachment : message.getAttachments()) {
                details.append(" · ").append(attachment.name);
            }
            ((TextView) row.findViewById(R.id.details)).setText(details);
            return row;
        }
    }
}
