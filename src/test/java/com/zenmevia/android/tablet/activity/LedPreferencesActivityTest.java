/*
 * Tests the preference screen of LedPreferencesActivity. open builds the activity and returns its
 * PreferenceFragment, summaries lists every row's summary in order, and chooser clicks a row by
 * key and returns the dialog it opened. It checks that a listed colour is stored at once and
 * reaches the messages notification channel, and that a colour missing from the list checks the
 * Custom row and seeds ColorPickerView. It also checks that the call rows disappear when
 * call_log_enabled is false.
 */
package com.zenmevia.android.tablet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.tablet.view.ColorPickerView;
import com.zenmevia.android.theme.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class LedPreferencesActivityTest extends ServerTestCase {

    @Test
    public void listedColourIsStoredAtOnceAndTheChannelFollows() {
        PreferenceFragment fragment = open();
        // Default summaries of the four rows, in screen order.
        assertEquals("[Cyan, Cyan, Green, Red]", summaries(fragment));

        // Row 2 of the list is Blue, as the stored value and the first summary show next.
        shadowOf(chooser(fragment, "notification_led_color")).clickOnItem(2);

        assertEquals(Color.BLUE, App.getPreferences().getNotificationLedColor());
        assertEquals("[Blue, Cyan, Green, Red]", summaries(fragment));
        // Keeps the last channel whose id starts with "messages_"; its light colour must follow
        // the new preference.
        NotificationChannel messages = null;
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            messages = channel.getId().startsWith("messages_") ? channel : messages;
        }
        assertEquals(Color.BLUE, messages.getLightColor());
    }

    @Test
    public void unlistedColourChecksTheCustomRowAndSeedsThePicker() {
        // 0xFF123456 is not one of the listed colours, so the chooser must check row 7 (Custom)
        // rather than row 1.
        App.getPreferences().setGroupNotificationLedColor(0xFF123456);
        PreferenceFragment fragment = open();
        assertEquals("[Cyan, Custom, Green, Red]", summaries(fragment));

        AlertDialog chooser = chooser(fragment, "group_notification_led_color");
        ListView rows = chooser.getListView();
        assertFalse(((CheckedTextView) rows.getAdapter().getView(1, null, rows)).isChecked());
        assertTrue(((CheckedTextView) rows.getAdapter().getView(7, null, rows)).isChecked());
        shadowOf(chooser).clickOnItem(7);

        AlertDialog pickerDialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView picker = (ColorPickerView) shadowOf(pickerDialog).getView();
        assertEquals(0xFF123456, picker.getColor());
        // the green slider
        ((SeekBar) picker.getChildAt(2)).setProgress(0xFF);
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive click before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF12FF56, App.getPreferences().getGroupNotificationLedColor());
    }

    @Test
    public void callRowsAreGoneWithoutTheCallLog() {
        // With the call log off, only the two message rows remain.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_log_enabled", false).commit();
        assertEquals("[Cyan, Cyan]", summaries(open()));
    }

    private static PreferenceFragment open() {
        LedPreferencesActivity activity = Robolectric.buildActivity(LedPreferencesActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferenceContainer);
    }

    private static String summaries(PreferenceFragment fragment) {
        List<CharSequence> summaries = new ArrayList<>();
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            summaries.add(fragment.getPreferenceScreen().getPreference(i).getSummary());
        }
        return summaries.toString();
    }

    private static AlertDialog chooser(PreferenceFragment fragment, String key) {
        // onPreferenceTreeClick returns true only when the click was handled; the dialog it opened
        // is then the latest AlertDialog.
        assertTrue(fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
