/*
 * Lets the user pick an LED color for four notification kinds: messages, group messages, incoming
 * calls and missed calls. The activity only supplies a LedPreferenceFragment, which loads the
 * preference screen from XML and shows the name of each stored color as that preference's summary.
 * A click opens a list dialog backed by ColorsAdapter, with the predefined colors followed by one
 * custom entry. A predefined color is stored at once, while the custom entry opens a second dialog
 * with a color picker and stores only on OK. Every store goes through storeColor, which writes
 * Preferences and refreshes the summary.
 */
package com.zenmevia.android.tablet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.theming.ThemedTabletPreferenceActivity;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.view.ColorPickerView;

public class LedPreferencesActivity extends ThemedTabletPreferenceActivity {

    /**
     * Each row pairs a string resource id for the display name with a color value, and row order
     * is list order in the chooser. Transparent serves as the "none" choice, and the custom entry
     * always follows the last row.
     */
    private static final int[][] LED_COLORS = { { R.string.color_none_name, Color.TRANSPARENT },
            { R.string.color_cyan_name, Color.CYAN }, { R.string.color_blue_name, Color.BLUE },
            { R.string.color_green_name, Color.GREEN }, { R.string.color_red_name, Color.RED },
            { R.string.color_yellow_name, Color.YELLOW }, { R.string.color_magenta_name, Color.MAGENTA } };

    /**
     * List model for the chooser dialog. Positions 0 to LED_COLORS.length-1 map to table rows, and
     * position LED_COLORS.length (7 with this table) is the custom entry.
     */
    private static class ColorsAdapter extends BaseAdapter {

        private Activity activity;

        /**
         * Color currently stored for the preference being edited. It only decides which row is
         * drawn checked and never changes while the dialog is open.
         */
        private int currentColor;

        public ColorsAdapter(Activity activity, int currentColor ) {
            this.activity = activity;
            this.currentColor = currentColor;
        }

        /**
         * Returns a string resource id rather than text. Any position at or past the table length
         * is treated as the custom entry.
         */
        private int getItemName(int position) {
            if (position < LED_COLORS.length) {
                return LED_COLORS[position][0];
            } else {
                return R.string.color_custom_name;
            }
        }

        public int getCount() {
            // The extra row is the custom entry, so this table gives 8 rows.
            return LED_COLORS.length + 1;
        }

        /**
         * The custom row has no fixed color and reports transparent, which matches the "none" row.
         * The click handler therefore checks the position before storing a value from here.
         */
        public Integer getItem(int position) {
            if (position < LED_COLORS.length) {
                return LED_COLORS[position][1];
            }
            return Color.TRANSPARENT;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused as is, and the cast requires the root of color_list_item_view
         * to be a CheckedTextView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.color_list_item_view, parent, false);
            }
            CheckedTextView checkedTextView = (CheckedTextView) convertView;
            checkedTextView.setText(getItemName(position));

            boolean isChecked;
            if (position >= LED_COLORS.length) {
                // the custom entry is checked when the current color is none of the predefined ones
                isChecked = true;
                for (int i = 0; i < LED_COLORS.length; i++) {
                    if (currentColor == LED_COLORS[i][1]) {
                        isChecked = false;
                        break;
                    }
                }
            } else {
                // The Integer from getItem unboxes for the comparison. With Color.RED stored, only
                // position 4 is checked and the custom row is not.
                isChecked = currentColor == getItem(position);
            }
            checkedTextView.setChecked(isChecked);
            return convertView;
        }
    }

    public static class LedPreferenceFragment extends PreferenceFragment {

        private Preference messageLed;
        private Preference groupMessageLed;
        private Preference incomingCallLed;
        private Preference missedCallLed;

        private Preferences prefs;

        /**
         * Shows the name of the first table row whose color equals the stored value, else the
         * custom name. A stored color matching no row, such as one chosen in the picker, reads as
         * the custom name.
         */
        private void setLedColor(Preference preference, int color) {
            int name = R.string.color_custom_name;
            for (int[] ledColor : LED_COLORS) {
                if (color == ledColor[1]) {
                    name = ledColor[0];
                    break;
                }
            }
            preference.setSummary(name);
        }

        /**
         * Starts from the stored color of whichever of the four preferences was clicked, falling
         * back to transparent for anything else. That value marks the checked row and seeds the
         * custom picker.
         */
        private void showColorChooser(Preference preference) {
            final int currentColor;
            if (preference.equals(messageLed)) {
                currentColor = prefs.getNotificationLedColor();
            } else if (preference.equals(groupMessageLed)) {
                currentColor = prefs.getGroupNotificationLedColor();
            } else if (preference.equals(incomingCallLed)) {
                currentColor = prefs.getIncomingCallNotificationLedColor();
            } else if (preference.equals(missedCallLed)) {
                currentColor = prefs.getMissedCallNotificationLedColor();
            } else {
                currentColor = Color.TRANSPARENT;
            }

            ColorsAdapter adapter = new ColorsAdapter(getActivity(), currentColor);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.color_chooser_title);
            // A predefined row stores its color immediately. The custom row opens a picker preset
            // to the current color, and only its OK button stores; Cancel leaves the stored value
            // untouched.
            builder.setAdapter(adapter, (dialog, position) -> {
                if (position < LED_COLORS.length) {
                    storeColor(preference, adapter.getItem(position));
                } else {
                    ColorPickerView colorPicker = (ColorPickerView) getActivity().getLayoutInflater().inflate(R.layout.color_picker, null, false);
                    colorPicker.setColor(currentColor);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setTitle(R.string.color_chooser_title);
                    alertBuilder.setView(colorPicker);
                    alertBuilder.setNegativeButton(R.string.button_cancel_text, null);
                    alertBuilder.setPositiveButton(R.string.button_ok_text, (pickerDialog, which) -> storeColor(preference, colorPicker.getColor()));
                    alertBuilder.show();
                }
            });
            builder.create().show();
        }

        /**
         * Routes the color to the matching preference key and refreshes that summary, so the
         * screen always shows what was saved. A preference matching none of the four is silently
         * ignored.
         */
        private void storeColor(Preference preference, int color) {
            if (preference.equals(messageLed)) {
                prefs.setNotificationLedColor(color);
                setLedColor(messageLed, color);
            } else if (preference.equals(groupMessageLed)) {
                prefs.setGroupNotificationLedColor(color);
                setLedColor(groupMessageLed, color);
            } else if (preference.equals(incomingCallLed)) {
                prefs.setIncomingCallNotificationLedColor(color);
                setLedColor(incomingCallLed, color);
            } else if (preference.equals(missedCallLed)) {
                prefs.setMissedCallNotificationLedColor(color);
                setLedColor(missedCallLed, color);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before the findPreference calls below, which look up
            // preferences by key in it.
            addPreferencesFromResource(R.xml.led_preferences);

            prefs = App.getPreferences();
            messageLed = findPreference("notification_led_color");
            groupMessageLed = findPreference("group_notification_led_color");
            incomingCallLed = findPreference("incoming_call_notification_led_color");
            missedCallLed = findPreference("missed_call_notification_led_color");
            setLedColor(messageLed, prefs.getNotificationLedColor());
            setLedColor(groupMessageLed, prefs.getGroupNotificationLedColor());

            // Without the call log, both call preferences are taken off the screen so they get no
            // clicks. The fields still hold the removed objects.
            if (prefs.isCallLogEnabled()) {
                setLedColor(incomingCallLed, prefs.getIncomingCallNotificationLedColor());
                setLedColor(missedCallLed, prefs.getMissedCallNotificationLedColor());
            } else {
                getPreferenceScreen().removePreference(incomingCallLed);
                getPreferenceScreen().removePreference(missedCallLed);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            if (preference.equals(messageLed)) {
                showColorChooser(messageLed);
                return true;
            } else if (preference.equals(groupMessageLed)) {
                showColorChooser(groupMessageLed);
                return true;
            } else if (preference.equals(incomingCallLed)) {
                showColorChooser(incomingCallLed);
                return true;
            } else if (preference.equals(missedCallLed)) {
                showColorChooser(missedCallLed);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected PreferenceFragment retrievePreferenceFragment() {
        return new LedPreferenceFragment();
    }
}
