/*
 * Robolectric tests for composing a message against the server that ServerTestCase sets up. Each
 * test signs in, fills in the compose screen, presses send and waits for the activity to finish.
 * It then reads the server account to check that the body arrived and inspects the next started
 * intent. The second test also checks that a recipient given without a number is refused before
 * anything is sent.
 */
package com.zenmevia.android.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.ContactsCache;
import com.zenmevia.android.tablet.cache.ConversationsCache;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import standin.Account;

public class ComposeMessageActivityTest extends ServerTestCase {

    private static final String CLARA = "+4366033333333";

    @Test
    public void sendsToTheGivenNumberAndOpensItsConversation() {
        signIn();
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                App.getIntentComposeMessage(app, CLARA)).setup().get();
        ((EditText) activity.findViewById(R.id.text)).setText("Hello Clara");
        activity.findViewById(R.id.send).performClick();
        // Finishing marks a completed send; await polls until it happens.
        await("sent", activity::isFinishing);

        assertEquals("Hello Clara", lastBodyOnPhone(CLARA));
        assertNotNull(ConversationsCache.getInstance().getConversation(CLARA));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zenmevia.android.tablet.activity.MessageListActivity", next.getComponent().getClassName());
        assertEquals(CLARA, next.getStringExtra("msisdn"));
        // Opened with a fixed number, closing the conversation does not end the task, whereas from
        // the widget the flag is true.
        assertFalse(next.getBooleanExtra("finish_task_on_close", true));
    }

    @Test
    public void fromWidgetPicksContactAfterRefusingNonNumber() {
        signIn();
        // Contacts are loaded first so the recipient field gets its suggestion adapter, which is
        // awaited below.
        ContactsCache.getInstance().updateContacts();
        Activity activity = Robolectric.buildActivity(WidgetComposeMessageActivity.class,
                App.getIntentComposeMessage(app, null)).setup().get();
        AutoCompleteTextView recipient = activity.findViewById(R.id.recipient);
        await("contacts", () -> recipient.getAdapter() != null);
        ((EditText) activity.findViewById(R.id.text)).setText("Hi Bernd");

        recipient.setText("Bernd");
        activity.findViewById(R.id.send).performClick();
        // A name alone is refused: the field gets an error and the activity stays open.
        assertNotNull(recipient.getError());
        assertFalse(activity.isFinishing());

        // A name followed by the number in parentheses is accepted, and the message goes to that
        // number.
        recipient.setText("Bernd Huber (+4312345678)");
        activity.findViewById(R.id.send).performClick();
        await("sent", activity::isFinishing);
        assertEquals("Hi Bernd", lastBodyOnPhone("+4312345678"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("+4312345678", next.getStringExtra("msisdn"));
        assertTrue(next.getBooleanExtra("finish_task_on_close", false));
    }

    private String lastBodyOnPhone(String address) {
        // Reads the server's stored conversation for the address under the signed-in MSISDN. The
        // last entry is taken as the newest, and an empty list would throw.
        List<Map<String, Object>> messages = Account.messages(server.account(MSISDN).conversation(address));
        return (String) messages.get(messages.size() - 1).get("body");
    }
}
