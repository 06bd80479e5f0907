package com.zenmevia.android.mirror.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.ConversationsCache;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.db.ContactsDb;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.tablet.util.AlertUtil;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A first message to a number typed or picked from the contacts (the "msisdn" extra fills it in);
 * once sent, the conversation opens in place of this screen.
 */
public class ComposeMessageActivity extends ThemedTabletActivity implements View.OnClickListener {

    private AutoCompleteTextView recipient;
    private EditText text;
    private View send;

    /**
     * The number behind each suggestion shown.
     */
    private Map<String, String> suggestions = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        initToolbar();
        recipient = findViewById(R.id.recipient);
        text = findViewById(R.id.text);
        send = findViewById(R.id.send);
        send.setOnClickListener(this);
        String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn != null) {
            recipient.setText(msisdn);
            text.requestFocus();
        }
        new Thread(() -> {
            final Map<String, String> loaded = new HashMap<String, String>();
            final List<String> labels = new ArrayList<String>();
            for (Contact contact : ContactsDb.getContacts()) {
                for (String number : contact.getMsisdns()) {
                    String label = contact.getName() + " (" + number + ")";
                    loaded.put(label, number);
                    labels.add(label);
                }
            }
            runOnUiThread(() -> {
                suggestions = loaded;
                recipient.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                        labels));
            });
        }).start();
    }

    protected boolean launchedFromWidget() {
        return false;
    }

    @Override
    public void onClick(View v) {
        String typed = recipient.getText().toString().trim();
        String number = suggestions.containsKey(typed) ? suggestions.get(typed) : typed;
        final String body = text.getText().toString();
        if (body.trim().length() == 0) {
            return;
        }
        if (!I18n.isMsisdnAllowed(number, false, false)) {
            recipient.setError(getString(R.string.compose_recipient_invalid));
            return;
        }
        final String address = I18n.normalizeMsisdn(number);
        send.setEnabled(false);
        new Thread(() -> {
            final ApiResponse response = ConversationsCache.getInstance().sendMessage(address, body, 0,
                    new JSONArray());
            runOnUiThread(() -> {
                if (response.isOk()) {
                    // From the widget, closing the conversation ends the task rather than showing the list.
                    startActivity(App.getIntentConversationList(this, address, launchedFromWidget()));
                    finish();
                } else {
                    send.setEnabled(true);
                    AlertUtil.showDialog(this, response.getErrorCode(), R.string.alert_general_title);
                }
            });
        }).start();
    }
}
