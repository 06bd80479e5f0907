/*
 * Configures one message home-screen widget instance: it binds a preference screen to a preference
 * file chosen by the widget id, lets the user pick a theme and a contact number (or the
 * all-contacts entry) as the widget's content, and confirms with an OK button. Picking content
 * loads and sorts contacts on a background thread behind a progress dialog, then shows them in a
 * list dialog backed by ContactsAdapter, which flattens each contact into one row per msisdn.
 * Pressing OK broadcasts an update for this widget id within the app's package and returns
 * RESULT_OK to the caller.
 */
package com.zenmevia.android.tablet.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.db.ContactsDb;
import com.zenmevia.android.tablet.i18n.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageWidgetConfigureActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Id of this widgets appWidget.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * The "content" preference; its summary shows the chosen contact name or the all-contacts
     * title.
     */
    private Preference content = null;
    
    /**
     * The "theme" list preference; its summary is kept in step with the selected entry.
     */
    private ListPreference theme = null;
    
    /**
     * The OK button from the custom layout; clicking it is the only path that sets a result and
     * finishes.
     */
    private View ok = null;

    //*********************************************************************************************
    // Lifecycle
    //*********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.widget_preference_activity);
        
        ok = findViewById(R.id.ok);
        ok.setOnClickListener(this);
        
        // If the launching intent carries no widget id, this stays INVALID_APPWIDGET_ID and that
        // value is still used to name the preference file below.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
        // The file name must be set before addPreferencesFromResource so that the inflated
        // preferences read and write this widget's own file rather than the default one.
        preferenceManager.setSharedPreferencesName(MessageWidgetPreferences.getPreferenceName(widgetId));
        addPreferencesFromResource(R.xml.message_widget_preferences);
        
        content = findPreference("content");
        content.setOnPreferenceClickListener(this);
        
        theme = (ListPreference) findPreference("theme");
        // Shows the label of the currently stored value right away, before any change happens.
        theme.setSummary(theme.getEntry());
        theme.setOnPreferenceChangeListener(this);
    }
    
    //*********************************************************************************************
    // Preference Listener
    //*********************************************************************************************

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.equals(content)) {
            showContactChooser();
        }
        
        // Returning false reports the click as not handled; the chooser has already been started
        // above.
        return false;
    }
    
    //*********************************************************************************************
    // Preference Change Listener
    //*********************************************************************************************

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The change listener runs before the new value is stored, so the value is set first;
        // otherwise getEntry would still return the old label.
        if (preference.equals(theme) && newValue instanceof String) {
            this.theme.setValue((String) newValue);
            this.theme.setSummary(theme.getEntry());
        }
        
        return true;
    }

    //*********************************************************************************************
    // OnClickListener
    //*********************************************************************************************

    @Override
    public void onClick(View v) {
        if (v.equals(ok)) {
            // setPackage limits delivery of this broadcast to receivers in this app.
            Intent updateWidgetIntent = new Intent("com.zenmevia.android.tablet.MESSAGE_WIDGET_UPDATED");
            updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateWidgetIntent.setPackage(getPackageName());
            sendBroadcast(updateWidgetIntent);
            
            // The original intent already holds EXTRA_APPWIDGET_ID, so it is returned unchanged as
            // the result data.
            Intent resultValue = getIntent();
            setResult(RESULT_OK, resultValue);
            
            finish();
        }
    }
    
    //*********************************************************************************************
    // Utils
    //*********************************************************************************************

    private void showContactChooser() {
        // Indeterminate and not cancelable, so the user waits until the contact list is ready.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_loading_contacts_text), true, false);
        
        new Thread() {
            public void run() {
                // Loading and sorting happen on this worker thread; only the dialog work is passed
                // back to the UI thread.
                final List<Contact> contacts = ContactsDb.getContacts();
                Collections.sort(contacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact c1, Contact c2) {
                        // Sorting ignores case. Contacts without a name come last.
                        if (c1.getName() == null || c2.getName() == null) {
                            // Example: a null name against "Anna" gives 1 - 0 = 1, so the unnamed
                            // contact sorts after; two null names give 0.
                            return (c1.getName() == null ? 1 : 0) - (c2.getName() == null ? 1 : 0);
                        }
                        
                        // Both names are lowercased, so "alice" sorts before "Bob".
                        return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                    }
                });
                
                // The dialogs must be touched on the UI thread, hence the hop before dismissing
                // and showing the chooser.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        showContactChooser(contacts);
                    }
                });
            }
        }.start();
    }
    
    private void showContactChooser(final List<Contact> contacts) {
        final ContactsAdapter adapter = new ContactsAdapter(contacts);
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.widget_preference_content_title);
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                // Defaults for row 0, the all-contacts entry: no msisdn is stored and the summary
                // shows the all-contacts title.
                String msisdn = null;
                CharSequence contactName = getText(R.string.widget_preference_content_all_title);
                
                // Row 0 has no ContactNumber (getItem returns null there), so only later rows are
                // read.
                if (which > 0) {
                    ContactNumber contactNumber = adapter.getItem(which);
                    contactName = contactNumber.contact.getName();
                    msisdn = I18n.normalizeMsisdn(contactNumber.msisdn);
                }
                
                // The choice is saved under this widget's id whatever the user picks, including
                // null for all contacts.
                MessageWidgetPreferences.setContent(widgetId, msisdn);
                content.setSummary(contactName);
            }
        });
        
        dialogBuilder.create().show();
    }

    //*********************************************************************************************
    // Utils
    //*********************************************************************************************

    private static class ContactNumber {
        /**
         * Pairs one msisdn with the contact that owns it, so a contact with several msisdns yields
         * several rows.
         */
        String msisdn;
        Contact contact;
        
        public ContactNumber(String msisdn, Contact contact) {
            this.msisdn = msisdn;
            this.contact = contact;
        }
    }

    //*********************************************************************************************
    // Adapter
    //*********************************************************************************************

    class ContactsAdapter extends BaseAdapter {
        
        private final List<ContactNumber> listData = new ArrayList<ContactNumber>();
        
        /**
         * Example: contact A with two msisdns and contact B with one give three entries, in sorted
         * contact order: A1, A2, B1.
         */
        public ContactsAdapter(List<Contact> contacts) {
            listData.clear();
            
            for (Contact contact : contacts) {
                for (String msisdn : contact.getMsisdns()) {
                    ContactNumber contactNumber = new ContactNumber(msisdn, contact);
                    listData.add(contactNumber);
                }
            }
        }

        @Override
        public int getCount() {
            // One extra row for the all-contacts entry at index 0; with the three entries above
            // the count is 4.
            return listData.size() + 1;
        }

        @Override
        public ContactNumber getItem(int index) {
            // Index 0 maps to no entry; other indices are shifted down by one, so index 2 returns
            // listData[1], A2.
            if (index == 0) {
                return null;
            }
            
            return listData.get(index - 1);
        }

        @Override
        public long getItemId(int index) {
            // The row position serves as its id.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when the list provides one and inflates a new one only when
            // it does not.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.message_widget_contact_item_view, viewGroup, false);
            }
            
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView number = (TextView) view.findViewById(R.id.number);
            
            // Visibility is set in both branches because a recycled row may come from the other
            // kind, for example a contact row reused for the all-contacts entry.
            if (index == 0) {
                name.setText(getString(R.string.widget_preference_content_all_title));
                number.setVisibility(View.GONE);
            }
            else {
                ContactNumber contactNumber = getItem(index);
                name.setText(contactNumber.contact.getName());
                
                number.setVisibility(View.VISIBLE);
                // Group chat entries show a fixed label instead of the raw msisdn.
                if (Contact.isGroupChat(contactNumber.msisdn)) {
                    number.setText(R.string.widget_preference_content_contact_group_text);
                }
                else {
                    number.setText(contactNumber.msisdn);
                }
            }
            
            return view;
        }
    }
}
