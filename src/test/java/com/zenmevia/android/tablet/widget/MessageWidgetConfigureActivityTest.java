/*
 * Robolectric tests of the message widget settings screen, opened for widget id 42 with contacts
 * loaded. The contact chooser stores one number, or none for all conversations, in the widget's
 * own preferences. The theme choice is stored and summarised, and OK broadcasts the widget update
 * and finishes with RESULT_OK. Contacts without a name are listed last.
 */
package com.zenmevia.android.tablet.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.cache.ContactsCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Json;

public class MessageWidgetConfigureActivityTest extends ServerTestCase {

    private MessageWidgetConfigureActivity activity;

    @Before
    public void openWithContacts() {
        signIn();
        ContactsCache.getInstance().updateContacts();
        Intent intent = new Intent(app, MessageWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        activity = Robolectric.buildActivity(MessageWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void oneNumberAndThemeAreStoredForThisWidgetAndOkUpdatesIt() {
        // rows: all, Anna, Bernd's two numbers, Clara
        shadowOf(contactChooser()).clickOnItem(3);
        assertEquals("+4312345678", widgetPreferences().getString("content", null));
        assertEquals("Bernd Huber", activity.findPreference("content").getSummary());

        // Row 1 of the preference list opens the theme dialog; idling the looper lets it show and
        // then applies the pick.
        shadowOf(activity.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog item 1 is stored as "1" and summarised as Dark.
        assertEquals("1", widgetPreferences().getString("theme", null));
        assertEquals("Dark", activity.findPreference("theme").getSummary());

        activity.findViewById(R.id.ok).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the widget update, carrying widget id 42.
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.zenmevia.android.tablet.MESSAGE_WIDGET_UPDATED", update.getAction());
        assertEquals(42, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allConversationsStoresNoNumber() {
        // A number stored before choosing the first row must be removed.
        MessageWidgetPreferences.setContent(42, "+4366011111111");
        shadowOf(contactChooser()).clickOnItem(0);
        assertNull(widgetPreferences().getString("content", null));
        assertEquals(app.getString(R.string.widget_preference_content_all_title),
                activity.findPreference("content").getSummary());
    }

    @Test
    public void contactsWithoutNameComeLast() {
        // A contact with a number but no name adds a sixth row at the end, so row 1 is still Anna.
        server.account(MSISDN).contacts.add(Json.obj("id", 20, "numbers",
                List.of(Json.obj("msisdn", "+4366055555555", "type", "mobile"))));
        ContactsCache.getInstance().updateContacts();
        shadowOf(contactChooser(6)).clickOnItem(1);
        assertEquals("+4366011111111", widgetPreferences().getString("content", null));
    }

    private AlertDialog contactChooser() {
        return contactChooser(5);
    }

    private AlertDialog contactChooser(int rows) {
        // Row 0 opens the chooser; a progress dialog shows first, so the wait ends once the latest
        // dialog is no longer a ProgressDialog.
        shadowOf(activity.getListView()).performItemClick(0);
        await("contact chooser", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rows, chooser.getListView().getCount());
        return chooser;
    }

    /**
     * Each widget has its own preferences file, named from its id.
     */
    private SharedPreferences widgetPreferences() {
        return app.getSharedPreferences(MessageWidgetPreferences.getPreferenceName(42), Context.MODE_PRIVATE);
    }
}
